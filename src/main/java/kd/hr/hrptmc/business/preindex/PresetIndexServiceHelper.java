/*
 * Reads preset index data for report design and calculation from three entities:
 * report-to-preset-index links (hrptmc_reportpreindex), dimension maps (hrptmc_dimmap) and the
 * preset indexes themselves (hrptmc_preindex). Lookups by number or primary key return the preset
 * index record. Callers such as PresetIndexCallServiceHandler take the service class and method,
 * the get way or the calculation method from it. Other methods turn links into decimal index field
 * descriptions, collect the required inputs of each preset index, and list the distinct service or
 * direct-connect object ids used by a set of preset indexes. Each method queries afresh, and
 * nothing is cached between calls.
 */
package kd.hr.hrptmc.business.preindex;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repdesign.info.IndexFieldInfo;
import kd.hr.hrptmc.common.constant.preindex.PresetIndexConstants;

/**
 * @Description 预置指标的业务方法类
 */
public class PresetIndexServiceHelper implements PresetIndexConstants {

    private static final Log LOGGER = LogFactory.getLog(PresetIndexServiceHelper.class);

    /**
     * The field helpers serve getPreIndexByReportId, getDimMapByReportWorkId and
     * getPresetIndexMustInputParams. The single-record and id-list methods below build their own
     * hrptmc_preindex helper on each call.
     */
    private final HRBaseServiceHelper reportPreIndexHelper = new HRBaseServiceHelper("hrptmc_reportpreindex");

    private final HRBaseServiceHelper dimMapHelper = new HRBaseServiceHelper("hrptmc_dimmap");

    private final HRBaseServiceHelper presetIndexHelper = new HRBaseServiceHelper("hrptmc_preindex");

    public List<IndexFieldInfo> getPreIndexByReportId(Long rptManageId) {
        // Each link row of the report becomes one index field: the linked preset index's id, name
        // and number become the field id, name and alias. Every such field gets a decimal control,
        // BigDecimal values and field source "2". No rows gives an empty list.
        DynamicObject[] reportPreIndexS = this.reportPreIndexHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("report", "=", rptManageId)});
        List<IndexFieldInfo> indexFieldInfos = new ArrayList<>(reportPreIndexS.length);
        for (DynamicObject reportPreIndex : reportPreIndexS) {
            IndexFieldInfo indexFieldInfo = new IndexFieldInfo();
            indexFieldInfo.setFieldId(reportPreIndex.getString("preindex.id"));
            indexFieldInfo.setFieldName(new LocaleString(reportPreIndex.getString("preindex.name")));
            indexFieldInfo.setFieldAlias(reportPreIndex.getString("preindex.number"));
            indexFieldInfo.setFieldSrc("2");
            indexFieldInfo.setControlType(FieldControlType.DECIMAL.getValue());
            indexFieldInfo.setValueType(DataTypeEnum.BIGDECIMAL.getDataTypeKey());
            indexFieldInfos.add(indexFieldInfo);
        }
        return indexFieldInfos;
    }

    /**
     * 获取预置指标的必录入维度和指标
     *
     * @param presetIndexIds 预置指标Ids
     * @return 预置指标必录入维度和指标
     */
    public Map<Long, List<String>> getPresetIndexMustInputParams(List<Long> presetIndexIds) {
        // Only the id, the get way and the two entry collections are loaded. Each found preset
        // index gets a list, possibly empty. Ids with no record are absent from the map, and an id
        // listed twice still yields one key.
        DynamicObject[] presetIndexCol = this.presetIndexHelper.query("id, getway, entryentity_param, entryentity_param.selparam, entryentity_param.isrequired, entryentity_col, entryentity_col.colnumber, entryentity_col.isrequired1", new QFilter[]{new QFilter("id", "in", presetIndexIds)});
        Map<Long, List<String>> result = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject presetIndexDy : presetIndexCol) {
            String getWay = presetIndexDy.getString("getway");
            // 动态取值时必录入项为entryentity_param规则；动态计算时必录入项为entryentity_col规则
            List<String> mustInputParams = Lists.newArrayListWithCapacity(10);
            // When getway equals "10", the required items are the selparam numbers of
            // entryentity_param rows flagged isrequired. Any other value uses the colnumber of
            // entryentity_col rows flagged isrequired1. Example: param rows (A, required) and (B,
            // not required) give [A].
            if (HRStringUtils.equals(getWay, "10")) {
                DynamicObjectCollection entry = presetIndexDy.getDynamicObjectCollection("entryentity_param");
                for (DynamicObject entryDy : entry) {
                    if (entryDy.getBoolean("isrequired")) {
                        mustInputParams.add(entryDy.getString("selparam.number"));
                    }
                }
            } else {
                DynamicObjectCollection entry = presetIndexDy.getDynamicObjectCollection("entryentity_col");
                for (DynamicObject entryDy : entry) {
                    if (entryDy.getBoolean("isrequired1")) {
                        mustInputParams.add(entryDy.getString("colnumber"));
                    }
                }
            }
            result.put(presetIndexDy.getLong("id"), mustInputParams);
        }
        return result;
    }

    /**
     * 根据分析报告查询已配置的维度映射条目数据
     *
     * @param workRptId 分析报告Id
     * @return dimMapInfos 维度映射数据列表
     */
    public List<DynamicObject> getDimMapByReportWorkId(Long workRptId) {
        // Loads every dimension map row of the work report into a modifiable list, in the order
        // returned.
        DynamicObject[] dimMaps = this.dimMapHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("workrpt", "=", workRptId)});
        List<DynamicObject> dimMapInfos = new ArrayList<>(dimMaps.length);
        Collections.addAll(dimMapInfos, dimMaps);
        return dimMapInfos;
    }

    /**
     * 根据预置指标主键获取取值方式
     *
     * @return 方式
     */
    public String getGetWayById(Object pkId) {
        DynamicObject presetIndex = this.getPresetIndexById(pkId);
        return presetIndex.getString("getway");
    }

    /**
     * 根据标识获取计算方式
     *
     * @return 计算方式
     */
    public String getCalMethodByNumber(String number) {
        // Uses the record chosen by getPresetIndexByNumber.
        DynamicObject presetIndex = this.getPresetIndexByNumber(number);
        return presetIndex.getString("calmethod");
    }

    /**
     * 根据标识获取预置指标
     *
     * @return 预置指标
     */
    public DynamicObject getPresetIndexByNumber(String number) {
        HRBaseServiceHelper presetIndexHelper = new HRBaseServiceHelper("hrptmc_preindex");
        // Loads full records with this number and returns the first one, so at least one record
        // with this number must exist. When several match, the one returned depends on the load
        // order.
        QFilter[] numberFilter = new QFilter[]{new QFilter("number", "=", number)};
        DynamicObject[] dynamicObjects = presetIndexHelper.loadDynamicObjectArray(numberFilter);
        return dynamicObjects[0];
    }

    /**
     * 根据预置指标主键获取预置指标
     *
     * @return 预置指标
     */
    public DynamicObject getPresetIndexById(Object pkId) {
        HRBaseServiceHelper presetIndexHelper = new HRBaseServiceHelper("hrptmc_preindex");
        return presetIndexHelper.loadSingle(pkId);
    }

    /**
     * 根据预置指标来查询服务集合
     *
     * @param preIdxPkList 预置指标主键集合
     * @return 服务主键集合
     */
    public List<Object> queryServicePkList(List<Object> preIdxPkList){
        HRBaseServiceHelper presetIndexHelper = new HRBaseServiceHelper("hrptmc_preindex");
        // Only the service column is loaded. The ids are read as long values and duplicates are
        // removed, keeping first-seen order, so several preset indexes that share one service give
        // a single id.
        DynamicObject[] dynamicObjects = presetIndexHelper.queryOriginalArray("service", new QFilter[]{new QFilter("id", "in", preIdxPkList)});
        return Arrays.stream(dynamicObjects).map((dyo) -> {
            return dyo.getLong("service");}).distinct().collect(Collectors.toList());
    }

    /**
     * 根据预置指标来查询直连数据实体集合
     *
     * @param preIdxPkList 预置指标主键集合
     * @return 直连数据实体主键集合
     */
    public List<Object> queryAnObjPkList(List<Object> preIdxPkList){
        HRBaseServiceHelper presetIndexHelper = new HRBaseServiceHelper("hrptmc_preindex");
        // Works like queryServicePkList but on the anobj column, giving distinct direct-connect
        // object ids in first-seen order.
        DynamicObject[] dynamicObjects = presetIndexHelper.queryOriginalArray("anobj", new QFilter[]{new QFilter("id", "in", preIdxPkList)});
        return Arrays.stream(dynamicObjects).map((dyo) -> {
            return dyo.getLong("anobj");}).distinct().collect(Collectors.toList());
    }
}
