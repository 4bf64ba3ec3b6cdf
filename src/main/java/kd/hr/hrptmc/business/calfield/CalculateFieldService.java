/*
 * Loads, converts and stores the calculated fields kept in the hrptmc_calculatefield entity, each
 * tied either to an analysis object (source "anobj") or to a report. Reading passes rows through
 * assembleCalFields: each row becomes a CalculateFieldBo, references to other calculated fields
 * and group fields are resolved in a second pass, dimension counts are optionally computed, and
 * the result is sorted by index. Saving goes through assembleAndSaveCalFields, which compares the
 * incoming list with the stored rows, gives new fields ids, and writes reference entries in two
 * passes so that new fields can point at each other. It then deletes dropped rows and saves the
 * rest. Callers share one lazily created instance obtained from getInstance.
 */
package kd.hr.hrptmc.business.calfield;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.anobj.AnObjGroupFieldService;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.common.constant.calfield.CalculateFieldConstants;
import kd.hr.hrptmc.common.model.anobj.AnObjGroupField;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;
import kd.hr.hrptmc.common.model.calfield.CalculateFieldBo;
import kd.hr.hrptmc.common.model.calfield.PreIndexBo;

/**
 * 描述：计算字段服务处理
 */
public class CalculateFieldService implements CalculateFieldConstants {

    /**
     * Used to record a stored calculated-field reference whose target row can no longer be loaded.
     */
    private static final Log LOGGER = LogFactory.getLog(CalculateFieldService.class);

    /**
     * Shared helper for the calculated-field entity, used by the load and query methods;
     * assembleAndSaveCalFields builds its own local helper for the same entity.
     */
    private final HRBaseServiceHelper calFieldHelper = new HRBaseServiceHelper("hrptmc_calculatefield");

    /**
     * Volatile so that a thread reading it in getInstance sees a fully constructed instance.
     */
    private volatile static CalculateFieldService service = null;

    /**
     * Private so that the only instance is the one created in getInstance.
     */
    private CalculateFieldService() {
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating an instance.
     */
    public static CalculateFieldService getInstance() {
        if (service == null) {
            synchronized (CalculateFieldService.class) {
                if (service == null) {
                    service = new CalculateFieldService();
                }
            }
        }
        return service;
    }

    /**
     * 根据分析对象的ID加载计算字段
     *
     * @param anObjId 分析对象ID
     * @return 计算字段动态实体
     */
    public DynamicObject[] loadCalFieldsByAnObjId(Long anObjId) {
        // Loads full rows, including their reference entries, whose anobj reference equals the
        // given id.
        QFilter[] qFilters = new QFilter[]{new QFilter("anobj", "=", anObjId)};
        return calFieldHelper.loadDynamicObjectArray(qFilters);
    }

    /**
     * 根据报表管理的ID加载计算字段列表
     *
     * @param reportId 报表管理的ID
     * @return 计算字段动态实体
     */
    public DynamicObject[] loadCalFieldByReportId(Long reportId) {
        // Same as the analysis-object load, but matches on the report reference instead.
        QFilter[] qFilters = new QFilter[]{new QFilter("report", "=", reportId)};
        return calFieldHelper.loadDynamicObjectArray(qFilters);
    }

    /**
     * 根据报表管理的ID加载计算字段列表
     *
     * @param reportIds 报表管理的ID
     * @return 计算字段动态实体
     */
    public DynamicObject[] loadCalFieldByReportIds(Collection<Long> reportIds) {
        // An "in" filter loads the fields of several reports in one query.
        QFilter[] qFilters = new QFilter[]{new QFilter("report", "in", reportIds)};
        return calFieldHelper.loadDynamicObjectArray(qFilters);
    }

    /**
     * 根据分析的ID对应的分析报表列表查询出计算字段
     *
     * @param anObjId 分析对象ID
     * @return 计算字段动态实体
     */
    public DynamicObject[] queryReportCalFieldNameNumsForAnObj(Long anObjId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_reportmanage");
        // First query: the ids of every report built on this analysis object.
        DynamicObjectCollection reports = helper.queryOriginalCollection("id",
                new QFilter[]{new QFilter("anobjid", "=", anObjId)});
        // Returning early means the second query never runs with an empty "in" list.
        if (reports.isEmpty()) {
            return new DynamicObject[0];
        }
        List<Object> reportIds = reports.stream().map(report -> report.get("id")).collect(Collectors.toList());
        // Second query reads only id, name and number of the calculated fields owned by those
        // reports, not full rows.
        return calFieldHelper.query("id, name, number", new QFilter[]{new QFilter("report", "in", reportIds)});
    }
    /**
     * 根据分析的ID对应的分析对象加载计算字段
     *
     * @param anObjId         分析对象ID
     * @param calFieldNumber  计算字段标识
     * @return 计算字段Bo实体, or null when the analysis object has no calculated field with that
     *         number
     */
    public CalculateFieldBo loadCalFieldByAnObjIdForBo(Long anObjId, String calFieldNumber) {
        // Both conditions must hold, so a field number is looked up only within one analysis
        // object.
        QFilter[] qFilters = new QFilter[]{
                new QFilter("number", "=", calFieldNumber),
                new QFilter("anobj", "=", anObjId)
        };
        DynamicObject calFieldDy = calFieldHelper.loadDynamicObject(qFilters);
        if (calFieldDy == null) {
            return null;
        }
        // Reuses the list assembly with a one-element array, so the list holds exactly one Bo;
        // dimension counting is off, so its dimension count is left as built.
        List<CalculateFieldBo> calculateFieldBos = this.assembleCalFieldsForAnObj(new DynamicObject[]{calFieldDy}, false);
        return calculateFieldBos.get(0);
    }

    /**
     * 根据分析对象的ID加载计算字段列表
     *
     * @param anObjId         分析对象ID
     * @param queryRefDimCount 是否求引用维度
     * @return 计算字段的Bo实体
     */
    public List<CalculateFieldBo> loadCalFieldsByAnObjIdForBo(Long anObjId, boolean queryRefDimCount) {
        DynamicObject[] calFields = this.loadCalFieldsByAnObjId(anObjId);
        return this.assembleCalFieldsForAnObj(calFields, queryRefDimCount);
    }

    /**
     * 根据分析报表的ID加载计算字段列表
     *
     * @param anObjId          分析对象ID
     * @param reportId         分析报表ID
     * @param loadQueryFields 加载的查询字段
     * @return 计算字段的Bo实体
     */
    public List<CalculateFieldBo> loadCalFieldsByReportIdForBo(Long anObjId, Long reportId, List<QueryFieldBo> loadQueryFields) {
        // Report fields can reference analysis-object fields, so both sets are loaded and the
        // analysis-object ones are assembled first to be passed in as extra lookup targets.
        DynamicObject[] calFields = this.loadCalFieldByReportId(reportId);
        DynamicObject[] anObjCalFields = this.loadCalFieldsByAnObjId(anObjId);
        List<CalculateFieldBo> anObjCalFieldBos = this.assembleCalFieldsForAnObj(anObjCalFields, false);
        // Group fields are derived from the requested query fields so that "groupfield" references
        // in the report fields can be converted.
        List<AnObjGroupField> groupFields = AnObjGroupFieldService.getInstance().getGroupFields(anObjId, loadQueryFields);
        return this.assembleCalFieldsForReport(calFields, anObjCalFieldBos, loadQueryFields, groupFields);
    }

    /**
     * 生成用于显示维度数量的计算字段
     *
     * @param fieldAlias 查询字段的dimAlias
     * @param displayName 显示名称
     * @param index 索引
     * @return 计算字段Bo实体
     */
    public CalculateFieldBo generateCalculateFieldForCount(String fieldAlias, LocaleString displayName, int index) {
        // Builds an in-memory integer field with the constant expression "1"; nothing is saved
        // here.
        CalculateFieldBo calculateFieldBo = new CalculateFieldBo();
        calculateFieldBo.setFieldName(displayName);
        // 维度数量字段的编码加前缀
        calculateFieldBo.setFieldNumber(this.getDimCountFieldAlias(fieldAlias));
        // The title is the display name's value in the current locale.
        calculateFieldBo.setTitle(displayName.getLocaleValue());
        calculateFieldBo.setSource("report");
        calculateFieldBo.setControlType(FieldControlType.INTEGER.getValue());
        calculateFieldBo.setValueType(DataTypeEnum.INTEGER.getDataTypeKey());
        calculateFieldBo.setIndex(index);
        // Key and number are the same prefixed alias; for alias "dept" both become
        // "RPTDIMCOUNT_dept".
        calculateFieldBo.setKey(calculateFieldBo.getFieldNumber());
        calculateFieldBo.setType("simple");
        calculateFieldBo.setExpr("1");
        calculateFieldBo.setViewExpr("1");
        return calculateFieldBo;
    }

    /**
     * 获取维度数量字段的标识
     *
     * @param fieldAlias 维度标识
     * @return 维度数量字段
     */
    public String getDimCountFieldAlias(String fieldAlias) {
        // The prefix is joined with no separator, e.g. "age" gives "RPTDIMCOUNT_age".
        return "RPTDIMCOUNT_" + fieldAlias;
    }

    /**
     * 根据字段值类型获取控件类型
     *
     * @param valueType 值类型
     * @return 控件类型
     */
    public String getControlTypeByValueType(String valueType) {
        // Only LONG, BIGDECIMAL, INTEGER and BOOLEAN get their own control types; every other data
        // type keeps the TEXT default set below.
        DataTypeEnum dataTypeEnum = DataTypeEnum.of(valueType);
        String controlType = FieldControlType.TEXT.getValue();
        switch (dataTypeEnum) {
            case LONG:
                controlType = FieldControlType.BIGINT.getValue();
                break;
            case BIGDECIMAL:
                controlType = FieldControlType.DECIMAL.getValue();
                break;
            case INTEGER:
                controlType = FieldControlType.INTEGER.getValue();
                break;
            case BOOLEAN:
                controlType = FieldControlType.CHECKBOX.getValue();
                break;
            default:
        }
        return controlType;
    }

    /**
     * 删除计算字段
     *
     * @param deleteCalFieldNumber 要删除的计算字段标识
     * @param calculateFieldBos    现有的计算字段Bo实体列表
     * @return 删除结果
     */
    public boolean deleteCalculateField(String deleteCalFieldNumber, List<CalculateFieldBo> calculateFieldBos, StringBuilder errorMsg) {

        // 找出引用了该计算字段的其他计算字段的名称
        StringBuilder refCalFieldNames = new StringBuilder();
        // Checks every field in the list for a reference, matched by field number, to the field
        // being deleted.
        for (CalculateFieldBo calculateFieldBo : calculateFieldBos) {
            if (calculateFieldBo.getRefCalculateFields().stream()
                    .anyMatch(field -> HRStringUtils.equals(deleteCalFieldNumber, field.getFieldNumber()))) {
                refCalFieldNames.append(calculateFieldBo.getFieldName().getLocaleValue()).append(",");
            }
        }

        // Any collected name blocks the deletion, and the list is left unchanged.
        boolean deleteError = refCalFieldNames.length() > 0;
        if (deleteError) {
            // The trailing comma is cut off; if fields "A" and "B" reference the target, the
            // collected "A,B," becomes "A,B" in the message.
            String msg = String.format(Locale.ROOT,
                    ResManager.loadKDString("删除失败。该计算字段被“%s”计算字段引用。", "CalculateFieldService_1", "hrmp-hrptmc-business"),
                    refCalFieldNames.substring(0, refCalFieldNames.length() - 1));
            errorMsg.append(msg);
        } else {
            // Removes, in place, every entry in the caller's list with that number; this method
            // writes nothing to storage.
            calculateFieldBos.removeIf(field -> HRStringUtils.equals(deleteCalFieldNumber, field.getFieldNumber()));
        }
        // True means the field was removed from the list, or no entry had that number and nothing
        // referenced it.
        return !deleteError;
    }

    /**
     * 保存计算字段（分析对象）
     *
     * @param isAnObjUpdate    是否分析对象更新
     * @param anObjId          分析对象ID
     * @param calculatedFields 计算字段列表
     */
    public void saveCalculateFieldsForAnObj(boolean isAnObjUpdate, Long anObjId, List<CalculateFieldBo> calculatedFields) {
        // On first creation the map stays empty, so every incoming field is saved as a new row and
        // nothing is deleted.
        Map<Object, DynamicObject> calFieldsLoadMap = Collections.emptyMap();
        boolean anObjRefByReport = false;
        if (isAnObjUpdate) {
            CalculateFieldService calFieldService = CalculateFieldService.getInstance();
            DynamicObject[] calFieldLoads = calFieldService.loadCalFieldsByAnObjId(anObjId);
            // Stored rows are keyed by primary key value so that incoming Bo ids can find their
            // row.
            calFieldsLoadMap = Arrays.stream(calFieldLoads)
                    .collect(Collectors.toMap(DataEntityBase::getPkValue, dy -> dy));
            // When a report uses this analysis object, the stored selection flags cannot be
            // changed and selected rows are kept even if absent from the list.
            anObjRefByReport = AnalyseObjectService.getInstance().isAnObjRefByReport(anObjId);
        }
        assembleAndSaveCalFields(anObjId, null, calculatedFields, calFieldsLoadMap, anObjRefByReport);
    }

    /**
     * 保存计算字段（分析报表）
     *
     * @param isReportUpdate 是否报表更新
     * @param reportId 分析报表ID
     * @param calculatedFields 计算字段列表
     */
    public void saveCalculateFieldForReport(boolean isReportUpdate, Long reportId, List<CalculateFieldBo> calculatedFields) {
        // For reports there is no selection lock; only the stored rows are loaded for comparison.
        Map<Object, DynamicObject> calFieldsLoadMap = Collections.emptyMap();
        if (isReportUpdate) {
            CalculateFieldService calFieldService = CalculateFieldService.getInstance();
            DynamicObject[] calFieldLoads = calFieldService.loadCalFieldByReportId(reportId);
            calFieldsLoadMap = Arrays.stream(calFieldLoads)
                    .collect(Collectors.toMap(DataEntityBase::getPkValue, dy -> dy));
        }
        // Passes no analysis-object id and no selection lock; fields bind to the report unless
        // their source is "anobj".
        this.assembleAndSaveCalFields(null, reportId, calculatedFields, calFieldsLoadMap, false);
    }

    /**
     * 组装并且保存计算字段
     *
     * @param anObjId          分析对象ID
     * @param reportId         分析报表ID
     * @param calculatedFields 计算字段列表
     * @param calFieldsLoadMap 已保存的计算字段
     */
    private void assembleAndSaveCalFields(Long anObjId, Long reportId, List<CalculateFieldBo> calculatedFields,
                                          Map<Object, DynamicObject> calFieldsLoadMap, boolean anObjRefByReport) {
        // Local helper used for creating rows and entries and for the final delete and save.
        HRBaseServiceHelper calFieldHelper = new HRBaseServiceHelper("hrptmc_calculatefield");
        // Collects every row, new or existing, that is saved at the end.
        DynamicObjectCollection calFieldCol = new DynamicObjectCollection();

        List<Object> deleteIds = Lists.newArrayListWithCapacity(10);
        // With the lock on, the stored isselected value wins over the incoming one; a stored true
        // with incoming false is set back to true, and a stored false with incoming true is set
        // back to false.
        if (anObjRefByReport) {
            for (CalculateFieldBo calculatedField : calculatedFields) {
                String id = calculatedField.getId();
                if (HRStringUtils.isNotEmpty(id)) {
                    DynamicObject calFieldDy = calFieldsLoadMap.get(Long.valueOf(id));
                    boolean isSelected = calFieldDy.getBoolean("isselected");
                    if (isSelected && !calculatedField.getSelected()) {
                        // 选中的计算字段不能被改为不选中
                        calculatedField.setSelected(true);
                    }
                    if (!isSelected && calculatedField.getSelected()) {
                        // 未选中的计算字段不能被改为选中
                        calculatedField.setSelected(false);
                    }
                }
            }
        }
        // Ids of incoming fields that already exist, used to find stored rows the caller dropped.
        Set<Long> ids = calculatedFields.stream().filter(calFieldBo -> HRStringUtils.isNotEmpty(calFieldBo.getId()))
                .map(calFieldBo -> Long.valueOf(calFieldBo.getId())).collect(Collectors.toSet());
        // Loaded rows whose id is no longer in the incoming list are queued for deletion, except
        // selected ones of an analysis object that reports use.
        for (DynamicObject dy : calFieldsLoadMap.values()) {
            // Example: stored ids {1, 2, 3} and incoming ids {1, 3} queue 2 for deletion, unless 2
            // is selected and the lock is on.
            Long id = dy.getLong("id");
            if (!ids.contains(id)) {
                if (anObjRefByReport && dy.getBoolean("isselected")) {
                    continue;
                }
                deleteIds.add(id);
            }
        }

        // New fields are counted so that all their ids come from one batch; with three new fields,
        // newIds[0..2] go to them in list order.
        long newDataCount = calculatedFields.stream().filter(field -> HRStringUtils.isEmpty(field.getId())).count();
        long[] newIds = ORM.create().genLongIds("hrptmc_calculatefield", (int) newDataCount);
        int index = 0;
        Map<String, Long> numberToIdMap = Maps.newHashMapWithExpectedSize(calculatedFields.size());
        for (CalculateFieldBo calField : calculatedFields) {
            // A new field looks up key 0; when the lookup misses, a fresh row is created with the
            // next id from the batch.
            long calFieldId = 0;
            if (HRStringUtils.isNotEmpty(calField.getId())) {
                calFieldId = Long.parseLong(calField.getId());
            }
            DynamicObject calFieldDy = calFieldsLoadMap.get(calFieldId);
            if (calFieldDy == null) {
                calFieldDy = calFieldHelper.generateEmptyDynamicObject();
                calFieldDy.set("id", newIds[index]);
                // The new id is written back into the Bo, so the caller's list holds the stored
                // ids after saving.
                calField.setId(String.valueOf(newIds[index]));
                calField.setId(String.valueOf(newIds[index]));
                // Records number to id so that the second pass can resolve references to fields
                // created in this same save, which have no id on the referencing side.
                numberToIdMap.put(calField.getFieldNumber(), newIds[index]);
                index++;
            } else if (HRStringUtils.isNotEmpty(calField.getId())) {
                // 维护编码与ID的映射关系
                numberToIdMap.put(calField.getFieldNumber(), Long.valueOf(calField.getId()));
            }
            // All scalar columns are overwritten from the Bo, for new and existing rows alike.
            calFieldDy.set("index", calField.getIndex());
            calFieldDy.set("number", calField.getFieldNumber());
            calFieldDy.set("name", calField.getFieldName());
            calFieldDy.set("type", calField.getType());
            calFieldDy.set("valuetype", calField.getValueType());
            calFieldDy.set("controltype", calField.getControlType());
            calFieldDy.set("expr", calField.getExpr());
            calFieldDy.set("viewexpr", calField.getViewExpr());
            calFieldDy.set("source", calField.getSource());
            calFieldDy.set("order", calField.getOrder());
            calFieldDy.set("isselected", calField.getSelected());
            calFieldDy.set("calmethod", calField.getCalMethod());
            calFieldDy.set("hidefield", calField.isHideField());

            // Only one owner reference is set: "anobj" fields get the analysis object, every other
            // source gets the report.
            if (HRStringUtils.equals(calField.getSource(), "anobj")) {
                // 绑定计算字段所属的分析对象
                calFieldDy.set("anobj", anObjId);
            } else {
                // 绑定计算字段所属的报表
                calFieldDy.set("report", reportId);
            }

            DynamicObjectCollection refFieldEntry;
            // An existing row's reference entries are cleared and rebuilt from the Bo; a new row
            // first needs an empty entry collection.
            if (calFieldDy.getDataEntityState().getFromDatabase()) {
                refFieldEntry = calFieldDy.getDynamicObjectCollection("reffieldentry");
                refFieldEntry.clear();
            } else {
                refFieldEntry = calFieldHelper.generateEmptyEntryCollection(calFieldDy, "reffieldentry");
            }
            // Aggregations are keyed by the referenced alias or number; a reference with no
            // aggregation entry leaves the column unset.
            Map<String, String> aggregationMap = calField.getAggregationMap();
            // 计算字段引用的实体字段
            for (String refEntityFieldAlias : calField.getRefEntityFields()) {
                // One entry per referenced entity field, stored by its alias.
                DynamicObject refCalculateFieldDy = calFieldHelper.generateEmptyEntryDynamicObject("reffieldentry");
                refCalculateFieldDy.set("reftype", "entityfield");
                refCalculateFieldDy.set("reffieldalias", refEntityFieldAlias);
                // 设置聚合方式
                String refAggregation = aggregationMap.get(refEntityFieldAlias);
                if (HRStringUtils.isNotEmpty(refAggregation)) {
                    refCalculateFieldDy.set("aggregation", refAggregation);
                }
                refFieldEntry.add(refCalculateFieldDy);
            }

            // 计算字段引用的预设指标字段
            for (PreIndexBo refPreIndex : calField.getRefPreIndexes()) {
                // Preset-index entries store both the index id and its field number.
                DynamicObject refPreIndexDy = calFieldHelper.generateEmptyEntryDynamicObject("reffieldentry");
                refPreIndexDy.set("reftype", "preindex");
                refPreIndexDy.set("refpreindex", refPreIndex.getId());
                refPreIndexDy.set("reffieldalias", refPreIndex.getFieldNumber());
                // 设置聚合方式
                String refAggregation = aggregationMap.get(refPreIndex.getFieldNumber());
                if (HRStringUtils.isNotEmpty(refAggregation)) {
                    refPreIndexDy.set("aggregation", refAggregation);
                }
                refFieldEntry.add(refPreIndexDy);
            }
            calFieldCol.add(calFieldDy);
        }

        // Maps id to row for the second pass; every Bo has an id by now, so each lookup finds its
        // row.
        Map<Long, DynamicObject> fieldDyMap = calFieldCol.stream().collect(Collectors.toMap(field -> field.getLong("id"), field -> field));
        // 处理计算字段所依赖的计算字段
        for (CalculateFieldBo calField : calculatedFields) {
            List<CalculateFieldBo> refCalculateFields = calField.getRefCalculateFields();
            Map<String, String> aggregationMap = calField.getAggregationMap();
            for (CalculateFieldBo refCalculateField : refCalculateFields) {
                DynamicObject refCalculateFieldDy = calFieldHelper.generateEmptyEntryDynamicObject("reffieldentry");
                // Group-field references are stored by number only, with no aggregation and no id.
                if (refCalculateField.getGroupField()) {
                    refCalculateFieldDy.set("reftype", "groupfield");
                    refCalculateFieldDy.set("reffieldalias", refCalculateField.getFieldNumber());
                    DynamicObject fieldDy = fieldDyMap.get(Long.valueOf(calField.getId()));
                    DynamicObjectCollection refFieldDys = fieldDy.getDynamicObjectCollection("reffieldentry");
                    refFieldDys.add(refCalculateFieldDy);
                    continue;
                }
                refCalculateFieldDy.set("reftype", "calfield");
                // 设置聚合方式
                String refAggregation = aggregationMap.get(refCalculateField.getFieldNumber());
                if (HRStringUtils.isNotEmpty(refAggregation)) {
                    refCalculateFieldDy.set("aggregation", refAggregation);
                }

                Long refId;
                // A reference carrying an id is stored as-is; otherwise its number is resolved
                // among the fields saved here, e.g. a new field "B" given id 1001 above resolves a
                // reference to "B" to 1001.
                if (HRStringUtils.isNotEmpty(refCalculateField.getId())) {
                    refId = Long.parseLong(refCalculateField.getId());
                } else {
                    refId = numberToIdMap.get(refCalculateField.getFieldNumber());
                }

                // A reference whose id resolves to nothing (or 0) is not stored.
                if (refId != null && refId != 0) {
                    refCalculateFieldDy.set("refcalfield", refId);
                    DynamicObject fieldDy = fieldDyMap.get(Long.valueOf(calField.getId()));
                    DynamicObjectCollection refFieldDys = fieldDy.getDynamicObjectCollection("reffieldentry");
                    refFieldDys.add(refCalculateFieldDy);
                }
            }
        }

        // Dropped rows are deleted before the remaining rows are saved.
        calFieldHelper.delete(deleteIds.toArray(new Object[0]));
        calFieldHelper.save(calFieldCol);
    }

    /**
     * 组装分析对象的计算字段
     *
     * @param calFields        计算字段列表
     * @param queryRefDimCount 是否求引用维度
     * @return 计算字段Bo实体列表
     */
    private List<CalculateFieldBo> assembleCalFieldsForAnObj(DynamicObject[] calFields, boolean queryRefDimCount) {
        // Analysis-object fields have no other field set to resolve against, and empty query and
        // group field lists are passed.
        return assembleCalFields(calFields, null, Lists.newArrayListWithCapacity(10),
                Lists.newArrayListWithCapacity(10), queryRefDimCount);
    }

    /**
     * 组装分析报表的计算字段
     *
     * @param calFields        计算字段列表
     * @param anObjCalFieldBos 分析对象的计算字段对象Bo实体
     * @param queryFields 查询字段的Bo列表
     * @param groupFields 分组字段列表
     * @return 计算字段Bo实体列表
     */
    private List<CalculateFieldBo> assembleCalFieldsForReport(DynamicObject[] calFields, List<CalculateFieldBo> anObjCalFieldBos,
                                                              List<QueryFieldBo> queryFields, List<AnObjGroupField> groupFields) {
        // Report fields resolve references against their own rows plus the analysis-object fields,
        // and dimension counts are never computed here.
        return assembleCalFields(calFields, anObjCalFieldBos, queryFields, groupFields, false);
    }

    /**
     * 组装计算字段
     *
     * @param calFields         计算字段
     * @param anObjCalFieldBos  分析对象计算字段
     * @param queryFields       查询字段
     * @param groupFields       分组字段
     * @param queryRefDimCount 是否求引用维度
     * @return 计算字段
     */
    private List<CalculateFieldBo> assembleCalFields(DynamicObject[] calFields, List<CalculateFieldBo> anObjCalFieldBos, List<QueryFieldBo> queryFields,
                                                     List<AnObjGroupField> groupFields, boolean queryRefDimCount) {
        // No rows yields an empty mutable list rather than null.
        if (calFields == null || calFields.length == 0) {
            return Lists.newArrayListWithExpectedSize(16);
        }
        List<CalculateFieldBo> calculateFieldBoList = Lists.newArrayListWithCapacity(10);
        for (DynamicObject calFieldDy : calFields) {
            // First pass: convert every row without calculated-field references, so that each Bo
            // exists before any reference to it is resolved.
            calculateFieldBoList.add(this.assembleCalFieldBo(calFieldDy));
        }
        // Bos are keyed by their id string; for reports, analysis-object Bos are added, and an
        // equal id would replace the report Bo in this map.
        Map<String, CalculateFieldBo> calFieldMap = calculateFieldBoList.stream()
                .collect(Collectors.toMap(CalculateFieldBo::getId, bo -> bo));
        if (anObjCalFieldBos != null && !anObjCalFieldBos.isEmpty()) {
            // 报表计算字段依赖分析对象的计算字段
            calFieldMap.putAll(anObjCalFieldBos.stream()
                    .collect(Collectors.toMap(CalculateFieldBo::getId, bo -> bo)));
        }

        // Second pass: attach resolved references, which are the same Bo instances held in the
        // map.
        for (DynamicObject calFieldDy : calFields) {
            assembleCalFieldRefCalField(calFieldDy, calFieldMap, queryFields, groupFields);
        }

        if (queryRefDimCount) {
            // Collects the distinct entity aliases referenced by all fields so that their
            // dimension counts are fetched in one query.
            Set<String> refEntityFieldAliasSet = calculateFieldBoList.stream()
                    .flatMap(field -> field.getRefEntityFields().stream()).collect(Collectors.toSet());

            Map<String, Integer> fieldAliasToDimCountMap = Maps.newHashMapWithExpectedSize(16);
            if (!refEntityFieldAliasSet.isEmpty()) {
                DynamicObjectCollection fieldCol = AnalyseObjectService.getInstance()
                        .queryFieldDimCount(Long.valueOf(calculateFieldBoList.get(0).getAnObjId()), refEntityFieldAliasSet);

                for (DynamicObject fieldDy : fieldCol) {
                    String fieldAlias = fieldDy.getString("fieldalias");
                    // A field in a big data table counts as Integer.MAX_VALUE, which makes any
                    // product it enters saturate at the cap.
                    boolean isBigDataTable = fieldDy.getBoolean("dimcount.isbigdatatable");
                    if (isBigDataTable) {
                        fieldAliasToDimCountMap.put(fieldAlias, Integer.MAX_VALUE);
                    } else {
                        fieldAliasToDimCountMap.put(fieldAlias, fieldDy.getInt("dimcount.dimcount"));
                    }
                }

            }

            // Each field gets the product of its own and its referenced fields' dimension counts.
            for (CalculateFieldBo calculateFieldBo : calculateFieldBoList) {
                int calFieldDimCount = this.getCalFieldDimCount(calculateFieldBo, fieldAliasToDimCountMap);
                calculateFieldBo.setDimCount(calFieldDimCount);
            }
        }
        // Sorted by index ascending, so the result order does not depend on load order.
        return calculateFieldBoList.stream()
                .sorted(Comparator.comparing(CalculateFieldBo::getIndex)).collect(Collectors.toList());
    }

    /**
     * 获取计算字段的维度总个数（引用的所有实体字段的维度的乘积）
     *
     * @param calculateFieldBo    计算字段Bo实体
     * @param fieldAliasToDimCountMap 字段标识与维度个数之间的映射关系
     * @return 维度总个数
     */
    private int getCalFieldDimCount(CalculateFieldBo calculateFieldBo, Map<String, Integer> fieldAliasToDimCountMap) {
        // Numeric fields count as 0 dimensions; any other value type gets a product of dimension
        // counts.
        String valueType = calculateFieldBo.getValueType();
        if (this.isDimCalculateField(valueType)) {
            // An already positive count is reused, such as one set earlier in the loop on a shared
            // referenced Bo.
            if (calculateFieldBo.getDimCount() > 0) {
                return calculateFieldBo.getDimCount();
            }
            List<String> refEntityFields = calculateFieldBo.getRefEntityFields();
            // Missing or non-positive counts are skipped, acting as a factor of 1; with entity
            // fields of 3 and 4 dimensions and a referenced field of 5, the result is 3 × 4 × 5 =
            // 60.
            long resultCount = 1L;
            for (String refEntityField : refEntityFields) {
                Integer dimCount = fieldAliasToDimCountMap.get(refEntityField);
                if (dimCount != null && dimCount > 0) {
                    resultCount *= dimCount;
                }
            }

            // 计算字段依赖的其他计算字段的维度
            List<CalculateFieldBo> refCalculateFields = calculateFieldBo.getRefCalculateFields();
            for (CalculateFieldBo refCalculateField : refCalculateFields) {
                // Referenced calculated fields are counted recursively with the same map.
                int refCalFieldDimCount = this.getCalFieldDimCount(refCalculateField, fieldAliasToDimCountMap);
                if (refCalFieldDimCount > 0) {
                    resultCount *= refCalFieldDimCount;
                }
            }

            // The product is kept in a long and clamped, so a big data table factor gives
            // Integer.MAX_VALUE.
            return resultCount > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) resultCount;
        } else {
            return 0;
        }
    }

    /**
     * 判断字段的值类型是否维度类型（非数值类型）
     *
     * @param valueType 字段值类型
     * @return 是维度类型
     */
    private boolean isDimCalculateField(String valueType) {
        // Every type other than integer, long and big decimal counts as a dimension, including
        // boolean and text.
        DataTypeEnum fieldValueType = DataTypeEnum.of(valueType);
        return DataTypeEnum.INTEGER != fieldValueType
                && DataTypeEnum.LONG != fieldValueType
                && DataTypeEnum.BIGDECIMAL != fieldValueType;
    }

    /**
     * 解析计算字段依赖其他计算字段
     *
     * @param calFieldMap 计算字段map
     */
    private void assembleCalFieldRefCalField(DynamicObject calFieldDy, Map<String, CalculateFieldBo> calFieldMap,
                                             List<QueryFieldBo> queryFields, List<AnObjGroupField> groupFields) {
        // The row's id is used at the end to find its own Bo in the map.
        String calId = calFieldDy.getString("id");
        String calFieldNumber = calFieldDy.getString("number");
        DynamicObjectCollection refFieldEntry = calFieldDy.getDynamicObjectCollection("reffieldentry");
        List<CalculateFieldBo> refCalculateFields = Lists.newArrayListWithCapacity(10);
        // Group fields are keyed by number to match the alias stored on "groupfield" entries.
        Map<String, AnObjGroupField> groupFieldMap = groupFields.stream()
                .collect(Collectors.toMap(AnObjGroupField::getNumber, Function.identity()));
        for (DynamicObject refFieldDy : refFieldEntry) {
            String refType = refFieldDy.getString("reftype");
            if (HRStringUtils.equals(refType, "calfield")) {
                DynamicObject refCalFieldDy = refFieldDy.getDynamicObject("refcalfield");
                // A reference whose target row is gone is logged and left out of the list.
                if (refCalFieldDy == null) {
                    String tips = String.format(Locale.ROOT,
                            ResManager.loadKDString("计算字段%s的引用字段设置不正确，请重新创建该计算字段。", "CalculateFieldService_2", "hrmp-hrptmc-business"),
                            calFieldNumber);
                    LOGGER.error(tips);
                } else {
                    String refCalId = refCalFieldDy.getString("id");
                    // The target is looked up by id string among this call's Bos, plus the
                    // analysis-object Bos for reports.
                    refCalculateFields.add(calFieldMap.get(refCalId));
                }
            } else if (HRStringUtils.equals(refType, "groupfield")) {
                AnObjGroupField groupField = groupFieldMap.get(refFieldDy.getString("reffieldalias"));
                // A group field reference becomes a Bo built by AnObjGroupFieldService from all
                // known fields and the query fields.
                CalculateFieldBo calculateFieldBo = AnObjGroupFieldService.getInstance()
                        .transferGroupField(new ArrayList<>(calFieldMap.values()), queryFields, groupField);
                refCalculateFields.add(calculateFieldBo);
            }
        }
        // The list replaces any earlier references on the Bo that the first pass built for this
        // row.
        CalculateFieldBo calculateFieldBo = calFieldMap.get(calId);
        calculateFieldBo.setRefCalculateFields(refCalculateFields);
    }

    /**
     * 组装计算字段
     *
     * @param calFieldDy 计算字段
     * @return 组装的计算字段
     */
    private CalculateFieldBo assembleCalFieldBo(DynamicObject calFieldDy) {
        // The stored multilingual name is converted to a LocaleString for the Bo.
        CalculateFieldBo calField = new CalculateFieldBo(
                AnalyseObjectUtil.getLocaleString((OrmLocaleValue) calFieldDy.getLocaleString("name")),
                calFieldDy.getString("number")
        );
        calField.setId(calFieldDy.getString("id"));
        calField.setIndex(calFieldDy.getInt("index"));
        calField.setExpr(calFieldDy.getString("expr"));
        calField.setViewExpr(calFieldDy.getString("viewexpr"));
        calField.setType(calFieldDy.getString("type"));
        calField.setOrder(calFieldDy.getInt("order"));
        calField.setValueType(calFieldDy.getString("valuetype"));
        calField.setControlType(calFieldDy.getString("controltype"));
        calField.setSelected(calFieldDy.getBoolean("isselected"));
        // An empty calculation method is read as "normal".
        String calMethod = calFieldDy.getString("calmethod");
        if (HRStringUtils.isEmpty(calMethod)) {
            calMethod = "normal";
        }
        calField.setCalMethod(calMethod);
        calField.setHideField(calFieldDy.getBoolean("hidefield"));

        String source = calFieldDy.getString("source");
        calField.setSource(source);
        // Only the owner matching the source is read: the analysis object for "anobj", otherwise
        // the report.
        if (HRStringUtils.equals(source, "anobj")) {
            calField.setAnObjId(calFieldDy.getDynamicObject("anobj").getString("id"));
        } else {
            calField.setReportId(calFieldDy.getDynamicObject("report").getString("id"));
        }
        DynamicObjectCollection refFieldEntry = calFieldDy.getDynamicObjectCollection("reffieldentry");
        List<String> refEntityFields = Lists.newArrayListWithCapacity(10);
        List<PreIndexBo> refPreIndexFields = Lists.newArrayListWithCapacity(10);
        Map<String, String> aggregationMap = Maps.newHashMapWithExpectedSize(16);
        // Walks every reference entry, filling the alias lists and one aggregation map shared by
        // all reference types.
        for (DynamicObject refFieldDy : refFieldEntry) {
            String refType = refFieldDy.getString("reftype");
            String fieldAlias = "";
            if (HRStringUtils.equals(refType, "entityfield")) {
                fieldAlias = refFieldDy.getString("reffieldalias");
                // A repeated entity alias is skipped entirely, so its aggregation is taken from
                // the first entry.
                if (!refEntityFields.contains(fieldAlias)) {
                    refEntityFields.add(fieldAlias);
                } else {
                    continue;
                }
            } else if (HRStringUtils.equals(refType, "preindex")) {
                DynamicObject refPreIndexDy = refFieldDy.getDynamicObject("refpreindex");
                PreIndexBo indexBo = new PreIndexBo();
                indexBo.setId(refPreIndexDy.getString("id"));
                indexBo.setFieldName(refPreIndexDy.getLocaleString("name").getLocaleValue());
                // 预设指标中的指标编码
                fieldAlias = refFieldDy.getString("reffieldalias");
                // 重建映射关系
                if (HRStringUtils.isEmpty(fieldAlias)) {
                    // Falls back to the preset index's own number when no alias was stored.
                    fieldAlias = refPreIndexDy.getString("number");
                }
                indexBo.setFieldNumber(fieldAlias);
                refPreIndexFields.add(indexBo);
            } else if (HRStringUtils.equals(refType, "calfield")) {
                DynamicObject refCalculateField = refFieldDy.getDynamicObject("refcalfield");
                // Skipping here also leaves the missing reference out of the aggregation map.
                if (refCalculateField == null) {
                    // A reference to a missing calculated field is dropped (logged when references
                    // are resolved).
                    continue;
                }
                // A calculated-field reference is keyed by the referenced field's number.
                fieldAlias = refCalculateField.getString("number");
            } else if (HRStringUtils.equals(refType, "groupfield")) {
                fieldAlias = refFieldDy.getString("reffieldalias");
            }
            String aggregation = refFieldDy.getString("aggregation");
            // A missing aggregation defaults to "sum"; an entry of any other reference type gets
            // an empty-string key.
            aggregationMap.put(fieldAlias, HRStringUtils.isEmpty(aggregation) ? "sum" : aggregation);
        }

        // Calculated-field references are not set here; they are attached later by
        // assembleCalFieldRefCalField.
        calField.setRefEntityFields(refEntityFields);
        calField.setRefPreIndexes(refPreIndexFields);
        calField.setAggregationMap(aggregationMap);
        return calField;
    }
}
