/*
 * Reads template analysis objects for a template library. One query lists enabled templates with a
 * few header columns, newest first. The other gathers a template's query fields, calculated
 * fields, pivot indexes and group fields and flattens them into one list of number/name/type
 * entries for temporary analysis objects. The query fields are loaded first because both the pivot
 * indexes and the group fields are built from them. The service is a lazily created singleton
 * whose helpers are created once with it.
 */
package kd.hr.hrptmc.business.anobj;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hrptmc.business.calfield.CalculateFieldService;
import kd.hr.hrptmc.common.constant.anobj.AnalyseObjectConstants;
import kd.hr.hrptmc.common.model.anobj.AnObjGroupField;
import kd.hr.hrptmc.common.model.anobj.PivotIndexFieldBo;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;
import kd.hr.hrptmc.common.model.anobj.TempAnObjFieldBo;
import kd.hr.hrptmc.common.model.calfield.CalculateFieldBo;

/**
 * 分析对象模板库
 */
public class AnObjTemplateLibService implements AnalyseObjectConstants {
    private final static Log LOGGER = LogFactory.getLog(AnObjTemplateLibService.class);

    private final HRBaseServiceHelper analyseObjectHelper = new HRBaseServiceHelper("hrptmc_analyseobject");
    private final HRBaseServiceHelper queryFieldHelper = new HRBaseServiceHelper("hrptmc_anobjqueryfield");
    private final HRBaseServiceHelper pivotHelper = new HRBaseServiceHelper("hrptmc_anobjpivot");
    private final static HRBaseServiceHelper groupFieldHelper = new HRBaseServiceHelper("hrptmc_anobjgroupfield");
    private final HRBaseServiceHelper calFieldHelper = new HRBaseServiceHelper("hrptmc_calculatefield");

    private AnObjTemplateLibService() {
    }

    /**
     * volatile so the double-checked locking in getInstance never exposes a half-built instance to
     * another thread.
     */
    private static volatile AnObjTemplateLibService service = null;

    public static AnObjTemplateLibService getInstance() {
        if (service == null) {
            synchronized (AnObjTemplateLibService.class) {
                if (service == null) {
                    service = new AnObjTemplateLibService();
                }
            }
        }
        return service;
    }

    /**
     * 获取所有模板分析对象
     *
     * @return {@link DynamicObjectCollection} 模板分析对象列表
     */
    public DynamicObjectCollection getAllTemplateAnObjCol() {
        // Only objects of type "template" with enable equal to "1" are returned, and only the id,
        // name, number and description columns are read.
        QFilter qFilter = new QFilter("objecttype", "=", "template").
                and(new QFilter("enable", "=", "1"));
        return analyseObjectHelper.queryOriginalCollection("id, name, number, description", new QFilter[]{qFilter}, "createtime desc");
    }

    /**
     * 获取模板分析对象的全部字段(临时对象专用)
     *
     * @param anObjId 分析对象ID
     * @return 字段列表
     */
    public List<TempAnObjFieldBo> getAllTemplateAnObjFieldCol(long anObjId) {
        // 临时分析对象
        List<TempAnObjFieldBo> allFields = Lists.newArrayListWithCapacity(10);
        // 查询
        List<QueryFieldBo> queryFieldBos = AnalyseObjectService.getInstance().queryAndAssembleQueryFields(Long.valueOf(anObjId));
        List<CalculateFieldBo> calculateFieldBos = CalculateFieldService.getInstance().loadCalFieldsByAnObjIdForBo(anObjId, false);
        // Pivot indexes are built from the query fields and calculated fields loaded just above,
        // so those loads must come first.
        List<PivotIndexFieldBo> analysePivotIndexes = AnalyseObjectService.getInstance().getAnalysePivotIndexes(Long.valueOf(anObjId), queryFieldBos, calculateFieldBos, true);
        List<AnObjGroupField> groupFields = AnObjGroupFieldService.getInstance().getGroupFields(Long.valueOf(anObjId), queryFieldBos);
        // The output order is query fields, then calculated fields, then pivot indexes, then group
        // fields. No entries are merged or removed, so a field that appears in two sources appears
        // twice.
        queryFieldBos.forEach(queryFieldBo -> {
            TempAnObjFieldBo tempAnObjFieldBo = new TempAnObjFieldBo();
            tempAnObjFieldBo.setNumber(queryFieldBo.getFieldAlias());
            // Names are taken as the locale value of each multilingual name.
            tempAnObjFieldBo.setName(queryFieldBo.getFieldName().getLocaleValue());
            tempAnObjFieldBo.setType(queryFieldBo.getValueType());
            allFields.add(tempAnObjFieldBo);
        });
        calculateFieldBos.forEach(calculateFieldBo -> {
            TempAnObjFieldBo tempAnObjFieldBo = new TempAnObjFieldBo();
            tempAnObjFieldBo.setNumber(calculateFieldBo.getFieldNumber());
            tempAnObjFieldBo.setName(calculateFieldBo.getFieldName().getLocaleValue());
            tempAnObjFieldBo.setType(calculateFieldBo.getValueType());
            allFields.add(tempAnObjFieldBo);
        });
        analysePivotIndexes.forEach(pivotIndexBo -> {
            TempAnObjFieldBo tempAnObjFieldBo = new TempAnObjFieldBo();
            tempAnObjFieldBo.setNumber(pivotIndexBo.getFieldAlias());
            tempAnObjFieldBo.setName(pivotIndexBo.getFieldName().getLocaleValue());
            tempAnObjFieldBo.setType(pivotIndexBo.getValueType());
            allFields.add(tempAnObjFieldBo);
        });
        groupFields.forEach(groupFieldBo -> {
            TempAnObjFieldBo tempAnObjFieldBo = new TempAnObjFieldBo();
            tempAnObjFieldBo.setNumber(groupFieldBo.getNumber());
            tempAnObjFieldBo.setName(groupFieldBo.getName().getLocaleValue());
            // Group fields have no value type of their own here, so each one is typed as a string.
            tempAnObjFieldBo.setType(DataTypeEnum.STRING.getDataTypeKey());
            allFields.add(tempAnObjFieldBo);
        });
        return allFields;
    }
}
