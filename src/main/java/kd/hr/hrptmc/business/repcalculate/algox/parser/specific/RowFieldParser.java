/*
 * Turns a report's row field list into AlgoX field wrappers and gives the calculation stage its
 * fields, sort order and alias lookups. The constructor reads the query plan's order fields first,
 * then passes each row field to one put method per field kind. Each put method stores its wrapper
 * in a per-kind map keyed by extended alias, and all kinds except non-aggregate indexes also go
 * into the shared allAliasFieldMap. Latitude fields can also add entries to rowOrderFieldList,
 * which init then filters and sorts. After construction the instance is only read: getters filter
 * the maps, lookups translate between aliases and unique keys, and getRowOrderAliasExtendArray
 * turns the order list into sort expressions for a DataSetX.
 */
package kd.hr.hrptmc.business.repcalculate.algox.parser.specific;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algox.DataSetX;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.IReportQueryPlan;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXAggregateIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXCalculateAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXEntityPrimitiveIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXLatitudeAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXNonAggIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXOrderAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXPresetIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.parser.AlgoXFieldParser;
import kd.hr.hrptmc.business.repcalculate.algox.parser.specific.utils.ParseUtils;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repdesign.enums.SortEnum;
import kd.hr.hrptmc.business.repdesign.field.AggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.EntityPrimitiveIndexField;
import kd.hr.hrptmc.business.repdesign.field.LatitudeField;
import kd.hr.hrptmc.business.repdesign.field.NonAggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.PresetIndexField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;

public class RowFieldParser implements Serializable {
    private static final long serialVersionUID = 183197466249346977L;
    /**
     * Row fields taken from the calculate info, kept in their given order; getLatitudeFieldList
     * passes this list to ParseUtils together with the latitude and aggregate maps.
     */
    private final List<ReportField> rowFieldList;

    /**
     * 维度列表
     */
    private final Map<String, AlgoXLatitudeAlgoXField> latitudeFieldMap = new LinkedHashMap<>();
    /**
     * 实体原始指标
     */
    private final Map<String, AlgoXEntityPrimitiveIndexAlgoXField> entityPrimitiveIndexFieldMap = new LinkedHashMap<>();
    /**
     * 聚合指标
     */
    private final Map<String, AlgoXAggregateIndexAlgoXField> aggregateIndexFieldMap = new LinkedHashMap<>();
    /**
     * 预设指标
     */
    private final Map<String, AlgoXPresetIndexAlgoXField> presetIndexFieldMap = new LinkedHashMap<>();

    /**
     * 非聚合指标
     */
    private final Map<String, AlgoXNonAggIndexAlgoXField> nonAggIndexFieldMap = new LinkedHashMap<>();

    /**
     * 维度字段 - 序号字段排列
     */
    private final List<AlgoXOrderAlgoXField> rowOrderFieldList = Lists.newArrayListWithExpectedSize(10);

    /**
     * Not final because initQueryOrder replaces the default empty map when the query plan has
     * order fields; it is keyed by OrderField alias and putLatitudeField looks up raw field
     * aliases in it.
     */
    private Map<String, OrderField> queryOrderFieldMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 全表字段集合
     */
    private final Map<String, Map<String, AlgoXField>> allAliasFieldMap = Maps.newHashMapWithExpectedSize(16);


    /**
     * Supplies the AlgoXFieldInfo for each alias and the context whose query mode
     * getRowOrderAliasExtendArray checks; it must be set before init runs, because the put methods
     * call it.
     */
    protected AlgoXFieldParser algoXFieldParser;

    /**
     * 全行解析标识，行字段列表非空时为true
     */
    private boolean parseFlag;

    /**
     * The order of steps matters: queryOrderFieldMap must be filled before init, because
     * putLatitudeField reads it, and algoXFieldParser must be assigned before init for the same
     * reason.
     */
    public RowFieldParser(IReportQueryPlan reportQueryPlan, ReportCalculateInfo calculateInfo, AlgoXFieldParser algoXFieldParser) {
        initQueryOrder(reportQueryPlan);
        this.rowFieldList = calculateInfo.getRowFieldList();
        this.algoXFieldParser = algoXFieldParser;
        this.parseFlag = init(calculateInfo);
    }

    /**
     * Each field is tested against all five kinds with separate if statements rather than else-if,
     * so a field that is an instance of several kinds is registered in each matching map. The
     * result is true whenever the row list is non-empty, even if no field matched any kind, and
     * false for a null or empty list.
     */
    private boolean init(ReportCalculateInfo calculateInfo) {
        boolean parseFlag = false;
        if (!CollectionUtils.isEmpty(this.rowFieldList)) {
            for (ReportField reportField : this.rowFieldList) {
                if (reportField instanceof LatitudeField) {
                    LatitudeField latitudeField = (LatitudeField) reportField;
                    putLatitudeField(latitudeField, calculateInfo);
                }
                if (reportField instanceof EntityPrimitiveIndexField) {
                    EntityPrimitiveIndexField entityPrimitiveIndexField = (EntityPrimitiveIndexField) reportField;
                    putEntityPrimitiveIndexField(entityPrimitiveIndexField);
                }
                if (reportField instanceof AggregateIndexField) {
                    AggregateIndexField aggregateIndexField = (AggregateIndexField) reportField;
                    putAggregateIndexField(aggregateIndexField);
                }
                if (reportField instanceof PresetIndexField) {
                    putPresetIndexField((PresetIndexField) reportField);
                }
                if (reportField instanceof NonAggregateIndexField) {
                    putNonAggIndexField((NonAggregateIndexField) reportField);
                }
            }
            // Order numbers only take effect if at least one order field has one. In that case
            // fields without a number are dropped and the rest are sorted ascending, so sequences
            // null, 2, 1 become 1, 2. If no field has a number, insertion order, which is row
            // field order, is kept. The nulls are removed first, so the int comparator never
            // unboxes null.
            if (this.rowOrderFieldList.stream().anyMatch(field -> field.getOrderSeq() != null)) {
                this.rowOrderFieldList.removeIf(field -> field.getOrderSeq() == null);
                this.rowOrderFieldList.sort(Comparator.comparingInt(AlgoXOrderAlgoXField::getOrderSeq));
            }
            parseFlag = true;
        }
        return parseFlag;
    }

    /**
     * The merge function (x, y) -> x keeps the first order field when two share an alias. A null
     * order list leaves the empty default map, so later lookups return null instead of failing.
     */
    private void initQueryOrder(IReportQueryPlan reportQueryPlan) {
        List<OrderField> orderFields = reportQueryPlan.getOrderFields();
        if (orderFields != null) {
            this.queryOrderFieldMap = orderFields.stream()
                    .collect(Collectors.toMap(OrderField::getAlias, orderField -> orderField, (x, y) -> x));
        }
    }

    /**
     * Registers the wrapper first, so a latitude field is always in the maps even when no ordering
     * is added for it. A later field with the same extended alias replaces the earlier one in
     * latitudeFieldMap.
     */
    private void putLatitudeField(LatitudeField latitudeField, ReportCalculateInfo calculateInfo) {
        String fieldAlias = latitudeField.getFieldAlias();
        AlgoXFieldInfo algoxFieldInfo = this.algoXFieldParser.getAlgoXFieldInfo(fieldAlias);
        AlgoXLatitudeAlgoXField algoXLatitudeField = new AlgoXLatitudeAlgoXField(latitudeField, algoxFieldInfo);
        this.latitudeFieldMap.put(algoXLatitudeField.getAlgoXAliasExtend(), algoXLatitudeField);
        ParseUtils.addToAllAliasFieldMap(algoXLatitudeField, this.allAliasFieldMap);

        String sortOrder = latitudeField.getSortord();

        AdminOrgSummaryInfo adminOrgSummaryInfo = calculateInfo.getAdminOrgSummaryInfo();
        // When the admin org summary is shown as a tree, no latitude field adds an order entry, so
        // the row order list stays empty unless another path fills it.
        if (adminOrgSummaryInfo != null && adminOrgSummaryInfo.getTreeShow()) {
            return;
        }

        // Three outcomes for a field not set to NONE: if the plan orders this alias, that order is
        // used and marked custom when the sort is CUSTOM. Otherwise, for report type "0" or when
        // transpose configs exist, a default ascending order is created. In all other cases the
        // field is not ordered.
        if (!SortEnum.NONE.getValue().equals(sortOrder)) {
            OrderField orderField = this.queryOrderFieldMap.get(fieldAlias);
            if (orderField != null) {
                AlgoXOrderAlgoXField orderAlgoXField = new AlgoXOrderAlgoXField(
                        orderField, latitudeField, SortEnum.CUSTOM.getValue().equals(sortOrder));
                // Only the plan-driven branch copies the depend flag; the default ascending entry
                // below leaves it unset here.
                orderAlgoXField.setDependSortField(latitudeField.isDependField());
                this.rowOrderFieldList.add(orderAlgoXField);
            } else if ("0".equals(calculateInfo.getReportType())
                    || kd.bos.util.CollectionUtils.isNotEmpty(calculateInfo.getTransposeConfigInfoList())) {
                // 查询方案未配置该字段排序时，默认按升序排序
                orderField = new OrderField(fieldAlias, fieldAlias, DataTypeEnum.of(latitudeField.getFieldType()),
                        SortEnum.ASC.getValue(), false);
                AlgoXOrderAlgoXField orderAlgoXField =
                        new AlgoXOrderAlgoXField(orderField, latitudeField, false);
                this.rowOrderFieldList.add(orderAlgoXField);
            }
        }
    }

    /**
     * Same pattern as the other put methods: resolve AlgoXFieldInfo by raw alias, key the wrapper
     * by its extended alias, then register it in allAliasFieldMap.
     */
    private void putEntityPrimitiveIndexField(EntityPrimitiveIndexField entityPrimitiveIndexField) {
        String fieldAlias = entityPrimitiveIndexField.getFieldAlias();
        AlgoXFieldInfo algoxFieldInfo = this.algoXFieldParser.getAlgoXFieldInfo(fieldAlias);
        AlgoXEntityPrimitiveIndexAlgoXField algoXEntityPrimitiveIndexField = new AlgoXEntityPrimitiveIndexAlgoXField(
                entityPrimitiveIndexField, algoxFieldInfo);
        this.entityPrimitiveIndexFieldMap.put(algoXEntityPrimitiveIndexField.getAlgoXAliasExtend(), algoXEntityPrimitiveIndexField);
        ParseUtils.addToAllAliasFieldMap(algoXEntityPrimitiveIndexField, this.allAliasFieldMap);
    }

    /**
     * Every aggregate field is stored here; the index-field and depend filters are applied only
     * later by the getters.
     */
    private void putAggregateIndexField(AggregateIndexField aggregateIndexField) {
        String fieldAlias = aggregateIndexField.getFieldAlias();
        AlgoXFieldInfo algoxFieldInfo = this.algoXFieldParser.getAlgoXFieldInfo(fieldAlias);
        AlgoXAggregateIndexAlgoXField algoxAggregateIndexAlgoxField = new AlgoXAggregateIndexAlgoXField(
                aggregateIndexField, algoxFieldInfo);
        this.aggregateIndexFieldMap.put(algoxAggregateIndexAlgoxField.getAlgoXAliasExtend(), algoxAggregateIndexAlgoxField);
        ParseUtils.addToAllAliasFieldMap(algoxAggregateIndexAlgoxField, this.allAliasFieldMap);
    }

    /**
     * Preset fields go into allAliasFieldMap as well, but the alias lookups below also scan this
     * map directly by extended alias.
     */
    private void putPresetIndexField(PresetIndexField presetIndexField) {
        String fieldAlias = presetIndexField.getFieldAlias();
        AlgoXFieldInfo algoxFieldInfo = this.algoXFieldParser.getAlgoXFieldInfo(fieldAlias);
        AlgoXPresetIndexAlgoXField algoxPresetIndexAlgoxField = new AlgoXPresetIndexAlgoXField(
                presetIndexField, algoxFieldInfo);
        this.presetIndexFieldMap.put(algoxPresetIndexAlgoxField.getAlgoXAliasExtend(), algoxPresetIndexAlgoxField);
        ParseUtils.addToAllAliasFieldMap(algoxPresetIndexAlgoxField, this.allAliasFieldMap);
    }

    /**
     * Built without AlgoXFieldInfo, so it does not call algoXFieldParser. Because it is absent
     * from allAliasFieldMap, only getUniqueKeyByAlgoXAliasExtend can find these fields; the
     * alias-based lookups cannot.
     */
    private void putNonAggIndexField(NonAggregateIndexField nonAggregateIndexField) {
        // 非聚合指标只添加到nonAggIndexFieldMap中，不添加到allAliasFieldMap中
        AlgoXNonAggIndexAlgoXField algoXNonAggIndexAlgoXField = new AlgoXNonAggIndexAlgoXField(nonAggregateIndexField);
        this.nonAggIndexFieldMap.put(algoXNonAggIndexAlgoXField.getAlgoXAliasExtend(), algoXNonAggIndexAlgoXField);
    }

    /**
     * Latitude and aggregate wrappers are combined by ParseUtils in row-list order; this method is
     * also reused by getRowOrderAliasExtendArray in query mode "2".
     */
    public List<AlgoXCalculateAlgoXField> getLatitudeFieldList() {
        return ParseUtils.getLatitudeFieldList(this.rowFieldList, this.latitudeFieldMap, this.aggregateIndexFieldMap);
    }

    /**
     * Depend fields are excluded here; getEntityPrimitiveIndexFieldListWithDp returns them too.
     */
    public List<AlgoXEntityPrimitiveIndexAlgoXField> getEntityPrimitiveIndexFieldList() {
        return this.entityPrimitiveIndexFieldMap.values().stream()
                .filter(algoXEntityPrimitiveIndexAlgoXField ->
                        !algoXEntityPrimitiveIndexAlgoXField.getEntityPrimitiveIndexField().isDependField())
                .collect(Collectors.toList());
    }

    /**
     * Keeps only aggregate fields flagged as index fields and not depend fields, in insertion
     * order.
     */
    public List<AlgoXAggregateIndexAlgoXField> getAggregateIndexFieldList() {
        return this.aggregateIndexFieldMap.values().stream()
                .filter(algoXAggregateIndexAlgoXField ->
                        algoXAggregateIndexAlgoXField.getAggregateIndexField().isIndexField())
                .filter(algoXAggregateIndexAlgoXField ->
                        !algoXAggregateIndexAlgoXField.getAggregateIndexField().isDependField())
                .collect(Collectors.toList());
    }

    public List<AlgoXPresetIndexAlgoXField> getPresetIndexFieldList() {
        return this.presetIndexFieldMap.values().stream()
                .filter(algoXPresetIndexAlgoXField ->
                        !algoXPresetIndexAlgoXField.getPresetIndexField().isDependField())
                .collect(Collectors.toList());
    }

    /**
     * Returns a new list holding every entity primitive wrapper, depend fields included.
     */
    public List<AlgoXEntityPrimitiveIndexAlgoXField> getEntityPrimitiveIndexFieldListWithDp() {
        return new ArrayList<>(this.entityPrimitiveIndexFieldMap.values());
    }

    /**
     * Same index-field filter as getAggregateIndexFieldList, but depend fields are kept.
     */
    public List<AlgoXAggregateIndexAlgoXField> getAggregateIndexFieldListWithDp() {
        return this.aggregateIndexFieldMap.values().stream()
                .filter(algoXAggregateIndexAlgoXField ->
                        algoXAggregateIndexAlgoXField.getAggregateIndexField().isIndexField())
                .collect(Collectors.toList());
    }

    /**
     * Returns a new list of all preset wrappers, depend fields included.
     */
    public List<AlgoXPresetIndexAlgoXField> getPresetIndexFieldListWithDp() {
        return new ArrayList<>(this.presetIndexFieldMap.values());
    }

    /**
     * The maps are checked in a fixed order: latitude, entity primitive, aggregate, preset, then
     * non-aggregate. If the same extended alias is in several maps, the first match wins. It
     * returns null when the alias is in none of them.
     */
    public String getUniqueKeyByAlgoXAliasExtend(String algoXAliasExtend) {
        AlgoXLatitudeAlgoXField latitudeAlgoXField = this.latitudeFieldMap.get(algoXAliasExtend);
        if (latitudeAlgoXField != null) {
            return latitudeAlgoXField.getLatitudeField().getUniqueKey();
        }

        AlgoXEntityPrimitiveIndexAlgoXField algoXEntityPrimitiveIndexAlgoxField = this.entityPrimitiveIndexFieldMap.get(algoXAliasExtend);
        if (algoXEntityPrimitiveIndexAlgoxField != null) {
            return algoXEntityPrimitiveIndexAlgoxField.getEntityPrimitiveIndexField().getUniqueKey();
        }

        AlgoXAggregateIndexAlgoXField algoXAggregateIndexAlgoxField = this.aggregateIndexFieldMap.get(algoXAliasExtend);
        if (algoXAggregateIndexAlgoxField != null) {
            return algoXAggregateIndexAlgoxField.getAggregateIndexField().getUniqueKey();
        }

        AlgoXPresetIndexAlgoXField algoXPresetIndexAlgoxField = this.presetIndexFieldMap.get(algoXAliasExtend);
        if (algoXPresetIndexAlgoxField != null) {
            return algoXPresetIndexAlgoxField.getPresetIndexField().getUniqueKey();
        }

        AlgoXNonAggIndexAlgoXField algoXNonAggIndexAlgoXField = this.nonAggIndexFieldMap.get(algoXAliasExtend);
        if (algoXNonAggIndexAlgoXField != null) {
            return algoXNonAggIndexAlgoXField.getNonAggregateIndexField().getUniqueKey();
        }

        return null;
    }

    /**
     * Only latitude fields are checked, so index fields and unknown aliases always return false.
     */
    public boolean checkIfDependField(String algoXAliasExtend) {
        AlgoXLatitudeAlgoXField latitudeAlgoXField = this.latitudeFieldMap.get(algoXAliasExtend);
        if (latitudeAlgoXField != null) {
            return latitudeAlgoXField.getLatitudeField().isDependField();
        }
        return false;
    }

    /**
     * 获取AlgoX的扩展别名
     *
     * @param reportField 字段
     * @return 扩展别名
     */
    public String getAlgoXAliasExtend(ReportField reportField) {
        // The field alias is normalised with replaceAlgoxAlias before lookup. The inner map is
        // then scanned for the entry whose unique key equals the field's own, so two fields
        // sharing an alias are told apart by unique key. It returns null when neither the alias
        // nor a matching key is found.
        Map<String, AlgoXField> algoXExtendToFieldMap =
                this.allAliasFieldMap.get(AlgoXFieldInfo.replaceAlgoxAlias(reportField.getFieldAlias()));
        if (algoXExtendToFieldMap != null) {
            for (Map.Entry<String, AlgoXField> algoXFieldEntry : algoXExtendToFieldMap.entrySet()) {
                AlgoXField algoXField = algoXFieldEntry.getValue();
                if (algoXField.getUniqueKey().equals(reportField.getUniqueKey())) {
                    return algoXField.getAlgoXAliasExtend();
                }
            }
        }
        return null;
    }

    /**
     * 根据AlgoX别名获取字段唯一标识
     *
     * @param algoXAlias 字段AlgoX别名
     * @return 唯一标识集合
     */
    public Set<String> getUniqueKeyByAlgoXAlias(String algoXAlias) {
        // Gathers the unique key of every field registered under the alias. Because
        // presetIndexFieldMap is keyed by extended alias, the second lookup adds a preset's key
        // only when the argument is itself an extended alias.
        Set<String> algoXAliasExtendList = Sets.newHashSetWithExpectedSize(16);
        Map<String, AlgoXField> algoXExtendToFieldMap = this.allAliasFieldMap.get(algoXAlias);
        if (algoXExtendToFieldMap != null) {
            for (Map.Entry<String, AlgoXField> algoXFieldEntry : algoXExtendToFieldMap.entrySet()) {
                AlgoXField algoXField = algoXFieldEntry.getValue();
                algoXAliasExtendList.add(algoXField.getUniqueKey());
            }
        }

        AlgoXPresetIndexAlgoXField algoXPresetIndexAlgoXField = this.presetIndexFieldMap.get(algoXAlias);
        if (algoXPresetIndexAlgoXField != null) {
            algoXAliasExtendList.add(algoXPresetIndexAlgoXField.getUniqueKey());
        }

        return algoXAliasExtendList;
    }

    /**
     * 获取AlgoX的扩展别名
     *
     * @param algoXAlias 字段AlgoX别名
     * @return 扩展别名
     */
    public Set<String> getAlgoXAliasExtend(String algoXAlias) {
        // The Set merges duplicates from the three sources below, and an unknown alias yields an
        // empty set rather than null.
        Set<String> algoXAliasExtendList = Sets.newHashSetWithExpectedSize(16);
        Map<String, AlgoXField> algoXExtendToFieldMap = this.allAliasFieldMap.get(algoXAlias);
        if (algoXExtendToFieldMap != null) {
            for (Map.Entry<String, AlgoXField> algoXFieldEntry : algoXExtendToFieldMap.entrySet()) {
                AlgoXField algoXField = algoXFieldEntry.getValue();
                algoXAliasExtendList.add(algoXField.getAlgoXAliasExtend());
            }
        }

        // Presets and row order fields match on either their plain or extended alias, so callers
        // can pass either form and get the extended aliases back.
        for (AlgoXPresetIndexAlgoXField algoxPresetIndexAlgoxField : this.presetIndexFieldMap.values()) {
            if (algoxPresetIndexAlgoxField.getAlgoXAlias().equals(algoXAlias) || algoxPresetIndexAlgoxField.getAlgoXAliasExtend().equals(algoXAlias)) {
                algoXAliasExtendList.add(algoxPresetIndexAlgoxField.getAlgoXAliasExtend());
            }
        }

        for (AlgoXOrderAlgoXField latitudeAlgoXField : this.rowOrderFieldList) {
            if (latitudeAlgoXField.getAlgoXAlias().equals(algoXAlias) || latitudeAlgoXField.getAlgoXAliasExtend().equals(algoXAlias)) {
                algoXAliasExtendList.add(latitudeAlgoXField.getAlgoXAliasExtend());
            }
        }

        return algoXAliasExtendList;
    }

    /**
     * Returns the live list, so changes made by a caller change the order used by
     * getRowOrderAliasExtendArray.
     */
    public List<AlgoXOrderAlgoXField> getRowOrderFieldList() {
        return this.rowOrderFieldList;
    }

    /**
     * Builds entries of the form extended alias, a space, then the order, and only for columns
     * present in the dataset's row meta; fieldSet keeps each column at most once. In query mode
     * "2", latitude fields not already listed are appended with SORTORD_ASC after the explicit
     * orders. For example, order fields a and latitudes a, b give a's entry, then b ascending.
     */
    public String[] getRowOrderAliasExtendArray(DataSetX dataSetX) {
        HRComplexObjContext context = this.algoXFieldParser.getContext();
        Set<String> fieldSet = Sets.newHashSetWithExpectedSize(this.allAliasFieldMap.size());
        List<AlgoXCalculateAlgoXField> latitudeFieldList = null;
        if ("2".equals(context.getQueryMode())) {
            latitudeFieldList = getLatitudeFieldList();
        }

        List<String> orderList = Lists.newArrayListWithExpectedSize(this.rowOrderFieldList.size());
        for (AlgoXOrderAlgoXField orderAlgoXField : this.rowOrderFieldList) {
            String algoXAliasExtend = orderAlgoXField.getAlgoXAliasExtend();
            int fieldIndex = dataSetX.getRowMeta().getFieldIndex(algoXAliasExtend, false);
            if (fieldIndex != -1 && fieldSet.add(algoXAliasExtend)) {
                orderList.add(algoXAliasExtend + " " + orderAlgoXField.getOrder());
            }
        }
        // 获取展开维值，加入排序列表
        if (latitudeFieldList != null && !latitudeFieldList.isEmpty()) {
            for (AlgoXCalculateAlgoXField algoXField : latitudeFieldList) {
                // The alias is marked as seen before its presence is checked, so a latitude
                // missing from the dataset is skipped and not tried again.
                if (fieldSet.add(algoXField.getAlgoXAliasExtend())) {
                    int fieldIndex = dataSetX.getRowMeta().getFieldIndex(algoXField.getAlgoXAliasExtend(), false);
                    if (fieldIndex != -1) {
                        orderList.add(algoXField.getAlgoXAliasExtend() + " " + SortFieldInfo.SORTORD_ASC);
                    }
                }
            }
        }

        return orderList.toArray(new String[0]);
    }

    /**
     * True only when init found a non-empty row field list.
     */
    public boolean isParseFlag() {
        return this.parseFlag;
    }

    /**
     * Returns the live map; it is the replacement map from initQueryOrder when the plan had order
     * fields, otherwise the empty default.
     */
    public Map<String, OrderField> getQueryOrderFieldMap() {
        return this.queryOrderFieldMap;
    }
}
