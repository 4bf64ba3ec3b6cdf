/*
 * Rewrites base-data references in imported analysis-object and report definitions so that they
 * point at the current environment. Such references are stored as "numberεname" strings. Each
 * parse method works in three steps. A collect pass splits those strings into
 * ReportImportBaseDataBo records, grouped by base-data entity in noMatchedBaseDataBoMap.
 * setBaseDataBoValue then looks the numbers up and fills in the match flags and the current id. A
 * replace pass swaps in ids only for records whose number and name both matched and whose source
 * function is the same. The map lives across all calls, and resetAnObjAndQueryFields does not
 * clear it. When correctData is set, the collect and lookup steps are skipped and the results
 * already in the map are reused.
 */
package kd.hr.hrptmc.business.imp.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprList;
import kd.bos.formula.excel.FunCall;
import kd.bos.formula.excel.Operator;
import kd.bos.formula.excel.Paren;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.function.service.AbstractFunctionExecuteService;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.anobj.AnObjGroupFieldService;
import kd.hr.hrptmc.business.imp.model.BaseDataFromFunctionEnum;
import kd.hr.hrptmc.business.imp.model.ReportImportBaseDataBo;
import kd.hr.hrptmc.business.repdesign.enums.ParamTypeEnum;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportStyleMapInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportStyleRuleInfo;
import kd.hr.hrptmc.business.repdesign.info.RowFieldInfo;
import kd.hr.hrptmc.common.constant.anobj.AnalyseObjectConstants;
import kd.hr.hrptmc.common.constant.repdesign.filter.FilterType;

/**
 * 导入分析对象和报表时，解析其中以“编号ε名称”形式保存的基础资料，按编号匹配当前环境的基础资料并替换为当前ID
 * <p>
 * 分析对象：关联条件、取数条件、分组、分组字段、计算字段
 * 报表：起始组织、取数条件、计算字段、过滤、穿透、条件格式、自定义排序
 */
public class ReportImportBaseDataIdService implements AnalyseObjectConstants {

    /**
     * key：字段别名
     * value：基础资料实体标识
     */
    private final Map<String, String> fieldBaseDataMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Resolves entity types, both for turning a field alias into its base-data entity and for
     * reading a base-data entity's primary-key type in join conditions.
     */
    private final MainEntityTypeUtil entityTypeUtil = new MainEntityTypeUtil();
    /**
     * Token delimiters used by parseExpr. '$' toggles field mode and '"' toggles quoted-string
     * mode; any other member ends the current token.
     */
    private final Set<Character> specialChar = Stream.of('[', ']', '+', '-', '*', '/', '(', ')', '"', ',',
            ' ', '=', '>', '<', '!', '"', '$').collect(Collectors.toSet());
    /**
     * Literal tokens that parseExpr throws away so that they are never recorded as field
     * references.
     */
    private final Set<String> specialStr = Stream.of("true", "false", "and", "or", "null", "NULL")
            .collect(Collectors.toSet());
    /**
     * Matches an optionally signed integer or decimal such as "42", "-3" or "+1.25"; ".5" and "1."
     * do not match. parseExpr uses it to drop numeric literals.
     */
    private static final Pattern numberPattern = Pattern.compile("^([-+])?\\d+(\\.\\d+)?$");

    /**
     * Holds every collected record, matched or not, keyed by base-data entity number. Sets are
     * added to in place and are never removed, so a replace pass also sees records gathered by
     * earlier parse calls.
     */
    private final Map<String, Set<ReportImportBaseDataBo>> noMatchedBaseDataBoMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Analysis object whose "datafilter" parseAnalyseObject rewrites; it is replaced through
     * resetAnObjAndQueryFields.
     */
    private DynamicObject anObjDy;
    /**
     * Query fields of the analysis object. Most methods take them as an argument, but
     * parseDataFilterBaseDataId scans this instance copy to map filter params to aliases.
     */
    private List<DynamicObject> queryFields;
    /**
     * When true, collect passes and number lookups are skipped, and replacement runs on whatever
     * records are already in noMatchedBaseDataBoMap.
     */
    private boolean correctData = false;

    /**
     * Entity key under which the report's starting-organisation records are stored and looked up.
     */
    private final static String BOS_ORG = "bos_org";

    /**
     * Stores the analysis object and its query fields; the match map starts empty.
     */
    public ReportImportBaseDataIdService(DynamicObject anObjDy, List<DynamicObject> queryFields) {
        this.anObjDy = anObjDy;
        this.queryFields = queryFields;
    }

    /**
     * Runs the analysis-object steps in a fixed order: join conditions, data filter, pivots, group
     * fields, then calculated fields. Each step adds to the shared map before it replaces values.
     */
    public Set<ReportImportBaseDataBo> parseAnalyseObject(List<DynamicObject> joinEntityList, List<DynamicObject> joinEntityRelations,
                                                       List<DynamicObject> anObjCalFields, List<DynamicObject> anObjPivots,
                                                       List<DynamicObject> anObjGroupFields) {
        // 关联条件
        parseAnObjJoinCondition(joinEntityList, joinEntityRelations);
        //取数条件
        parseAnObjDataFilter(anObjDy, queryFields);
        // 分组
        parseAnObjPivot(anObjPivots, queryFields);
        // Group-field conditions go through their own collect, lookup and replace cycle after the
        // pivots have already been resolved.
        parseAnObjGroupField(queryFields, anObjGroupFields);

        // 计算字段
        parseAnObjCalculateField(anObjCalFields, queryFields);
        // Flattens every entity's set and keeps the records whose number or name did not match.
        // The result includes records left from earlier calls on this instance.
        return noMatchedBaseDataBoMap.values().stream()
                .flatMap(Collection::stream)
                .filter(baseDataBo -> !baseDataBo.getNameMatched() || !baseDataBo.getNumberMatched())
                .collect(Collectors.toSet());
    }

    /**
     * Runs the report steps in order: starting org, data filter, calculated fields, filters, jump
     * rules, condition formats, then custom sort. The return value is built the same way as in
     * parseAnalyseObject.
     */
    public Set<ReportImportBaseDataBo> parseReport(DynamicObject reportDy, List<DynamicObject> reportCalFields,
                                                List<DynamicObject> filterDyList, List<DynamicObject> reportJumpDys,
                                                List<DynamicObject> customSortDyList) {
        // 起始组织
        parseReportCreateOrg(reportDy);
        // 取数条件
        parseReportDataFilter(reportDy, queryFields);

        // 计算字段
        parseReportCalculateField(reportCalFields, queryFields);

        // 数据过滤里面基础资料
        parseReportFilter(filterDyList, queryFields);
        // Jump rules are parsed against the same query-field list as the filters.
        parseReportJumpConfig(reportJumpDys, queryFields);
        // Condition-format rules live in the report's row and column JSON rather than in separate
        // rows.
        parseReportConditionFormat(reportDy);
        // Custom-sort values carry their own entity number, so they need no query fields.
        parseReportCustomSort(customSortDyList);
        // Reports every record in the map whose number or name still failed to match.
        return noMatchedBaseDataBoMap.values().stream()
                .flatMap(Collection::stream)
                .filter(baseDataBo -> !baseDataBo.getNameMatched() || !baseDataBo.getNumberMatched())
                .collect(Collectors.toSet());
    }

    /**
     * Swaps the inputs without clearing noMatchedBaseDataBoMap, so a report parsed afterwards
     * reuses the lookups already done for the analysis object.
     */
    public void resetAnObjAndQueryFields(DynamicObject anObjDy, List<DynamicObject> queryFields) {
        this.anObjDy = anObjDy;
        this.queryFields = queryFields;
    }

    /**
     * Handles a starting org that was exported with an id of 0 but still carries a number and
     * name. It builds one record under BOS_ORG, resolves it, and writes back the current id when
     * both the number and the name match.
     */
    public void parseReportCreateOrg(DynamicObject reportDy) {
        DynamicObject createOrg = reportDy.getDynamicObject("createorg");
        // A missing org, or one that already has a non-zero id, is left untouched.
        if (createOrg == null || createOrg.getLong("id") != 0L) {
            return;
        }
        Set<ReportImportBaseDataBo> baseDataBos = Sets.newHashSetWithExpectedSize(16);
        // 起始组织ID为0时，根据原编号和名称匹配当前组织
        if (!isCorrectData()) {
            String name = createOrg.getString("name");
            String number = createOrg.getString("number");
            ReportImportBaseDataBo baseDataBo = new ReportImportBaseDataBo(BOS_ORG, number, name, BaseDataFromFunctionEnum.RPT_CREATE_ORG);
            baseDataBos.add(baseDataBo);
            // The getOrDefault then putIfAbsent pair either stores a new set for the key or adds
            // to the set already in the map. In both cases the new records end up in the map.
            Set<ReportImportBaseDataBo> allBaseDataBos = noMatchedBaseDataBoMap.getOrDefault(BOS_ORG, Sets.newHashSetWithExpectedSize(16));
            allBaseDataBos.addAll(baseDataBos);
            noMatchedBaseDataBoMap.putIfAbsent(BOS_ORG, allBaseDataBos);
            // Resolves only the records built here, so the query holds just this org's number.
            setBaseDataBoValue(BOS_ORG, baseDataBos);
        } else {
            // 已校正数据，直接使用已有的匹配结果
            baseDataBos = noMatchedBaseDataBoMap.getOrDefault(BOS_ORG, Sets.newHashSetWithExpectedSize(16));
        }
        // Sets the id from each fully matched record that has an id. If several qualify, the last
        // one visited wins.
        for (ReportImportBaseDataBo baseDataBo : baseDataBos) {
            if (baseDataBo.getCurrentId() == null || !baseDataBo.getNumberMatched() || !baseDataBo.getNameMatched()) {
                continue;
            }
            createOrg.set("id", baseDataBo.getCurrentId());
        }
    }

    /**
     * 先解析收集基础资料，再赋值匹配信息，最后替换ID，顺序不能颠倒
     */
    public void parseAnObjJoinCondition(List<DynamicObject> joinEntityList, List<DynamicObject> joinEntityRelations) {
        // Indexes the joined entities by id so each relation can find the entity numbers on both
        // sides. Collectors.toMap throws on duplicate ids.
        Map<Long, DynamicObject> joinEntityMap = joinEntityList.stream()
                .collect(Collectors.toMap(entity -> entity.getLong("id"), Function.identity()));
        // 第一次解析，解析出基础资料并存到基础资料bo中
        parseJoinConditionBaseDataId(joinEntityRelations, joinEntityMap, false);
        // 设置匹配信息
        noMatchedBaseDataBoMap.forEach(this::setBaseDataBoValue);

        // 第二次解析，利用基础资料的信息替换属性
        parseJoinConditionBaseDataId(joinEntityRelations, joinEntityMap, true);
    }

    /**
     * Walks join conditions twice, with replaceId false to collect and true to rewrite. Unlike the
     * other collectors it has no correctData check, so the collect pass always runs.
     */
    private void parseJoinConditionBaseDataId(List<DynamicObject> joinEntityRelations, Map<Long, DynamicObject> joinEntityMap, boolean replaceId) {
        if (CollectionUtils.isEmpty(joinEntityRelations)) {
            return;
        }
        // Each relation names a main entity and a joined entity, and each of its conditions may
        // compare an id field against literal values.
        for (DynamicObject relationDy : joinEntityRelations) {
            DynamicObjectCollection conditions = relationDy.getDynamicObjectCollection("joinconditions");
            long entityId = relationDy.getLong("entityid");
            // Both entity ids must be present in joinEntityMap, because the lookups are
            // dereferenced directly.
            String entityNumber = joinEntityMap.get(entityId).getString("entitynumber");
            // 关联实体
            long joinEntityId = relationDy.getLong("joinentityid");
            String joinEntityNumber = joinEntityMap.get(joinEntityId).getString("entitynumber");
            for (DynamicObject condition : conditions) {
                String fieldAlias = condition.getString("leftprop");
                String rightType = condition.getString("rightproptype");
                // ID类型字段 && 右侧类型是值
                if (fieldAlias.endsWith(".id") && HRStringUtils.equals(rightType, "value")) {
                    String rightValue = condition.getString("rightpropval");
                    // 根据字段别名前缀判断字段所属实体
                    String fieldEntityNum;
                    // The alias prefix decides which side owns the field. For example, "x.org.id"
                    // gives the prefix "x": if that equals the joined entity's number, the joined
                    // entity is used; otherwise the main entity is used.
                    if (fieldAlias.contains(".")) {
                        String entityNum = fieldAlias.split("\\.")[0];
                        if (HRStringUtils.equals(entityNum, joinEntityNumber)) {
                            fieldEntityNum = joinEntityNumber;
                        } else {
                            fieldEntityNum = entityNumber;
                        }
                    } else {
                        fieldEntityNum = entityNumber;
                    }
                    String baseDataNum = getBaseDataNum(fieldEntityNum, fieldAlias);
                    // The primary-key type decides whether the values are written as quoted
                    // strings, so it is checked both when collecting and when replacing.
                    boolean keyIsStringType = entityTypeUtil.getMainEntityType(baseDataNum).getPrimaryKey().getPropertyType() == String.class;
                    // 字符串主键的值带有单引号，解析前先去掉
                    if (keyIsStringType && rightValue.contains("\'")) {
                        // Drops the first and last character of each comma piece. For example,
                        // "'Aε1','Bε2'" becomes "Aε1,Bε2", which the ε-splitting code can then
                        // parse.
                        List<String> idStrList = Arrays.stream(rightValue.split(",")).collect(Collectors.toList());
                        idStrList = idStrList.stream().map(id -> id.substring(1, id.length() - 1)).collect(Collectors.toList());
                        rightValue = String.join(",", idStrList);
                    }

                    // 第二次解析，利用基础资料的信息替换属性
                    if (replaceId) {
                        // No records for this entity means nothing was collected or resolved for
                        // it, so the condition stays as it is.
                        Set<ReportImportBaseDataBo> allBaseDataBos = this.noMatchedBaseDataBoMap.get(baseDataNum);
                        if (allBaseDataBos == null) {
                            continue;
                        }
                        String newObjectStr = replaceBaseDataIds(rightValue, allBaseDataBos, BaseDataFromFunctionEnum.ANOBJ_JOIN_CONDITION);
                        // Puts single quotes back around every piece, so "101,Bε2" becomes
                        // "'101','Bε2'", keeping the string-key format that was stripped before.
                        if (keyIsStringType) {
                            List<String> idStrList = Arrays.stream(newObjectStr.split(",")).collect(Collectors.toList());
                            idStrList = idStrList.stream().map(id -> "\'" + id + "\'").collect(Collectors.toList());
                            newObjectStr = String.join(",", idStrList);
                        }
                        condition.set("rightpropval", newObjectStr);
                    } else {
                        // Collect pass: pieces without ε are ignored, and the rest are added to
                        // the entity's set for the lookup that follows.
                        Set<ReportImportBaseDataBo> baseDataBos = getBaseDataBos(baseDataNum, rightValue, BaseDataFromFunctionEnum.ANOBJ_JOIN_CONDITION);
                        // 按基础资料累计存储
                        Set<ReportImportBaseDataBo> allBaseDataBos = noMatchedBaseDataBoMap.getOrDefault(baseDataNum, Sets.newHashSetWithExpectedSize(16));
                        allBaseDataBos.addAll(baseDataBos);
                        noMatchedBaseDataBoMap.putIfAbsent(baseDataNum, allBaseDataBos);
                    }
                }
            }
        }
    }

    public void parseAnObjDataFilter(DynamicObject anObjDy, List<DynamicObject> queryFields) {
        // The stored filter is JSON; parseDataFilter returns it unchanged when it is empty.
        String dataFilter = anObjDy.getString("datafilter");
        dataFilter = parseDataFilter(dataFilter, queryFields, BaseDataFromFunctionEnum.ANOBJ_DATA_FILTER);
        anObjDy.set("datafilter", dataFilter);
    }

    public void parseAnObjPivot(List<DynamicObject> anObjPivots, List<DynamicObject> queryFields) {
        // No pivot rows means there is nothing to resolve.
        if (anObjPivots == null || anObjPivots.isEmpty()) {
            return;
        }
        // Every pivot row is assumed to share the first row's dimension field.
        String dim = anObjPivots.get(0).getString("pivotdim");
        // Keyed by alias; duplicate aliases make Collectors.toMap throw.
        Map<String, DynamicObject> queryFieldMap = queryFields.stream()
                .collect(Collectors.toMap(field -> field.getString("fieldalias"), Function.identity()));
        DynamicObject queryFieldDy = queryFieldMap.get(dim);
        // 下拉和多选下拉类型字段不处理
        if (queryFieldDy == null || HRStringUtils.equals(queryFieldDy.getString("controltype"), FieldControlType.COMBO.getValue())
                || HRStringUtils.equals(queryFieldDy.getString("controltype"), FieldControlType.MUL_COMBO.getValue())
        ) {
            return;
        }

        // Empty pivot values are left out of the collected list.
        List<String> dimValues = anObjPivots.stream().map(pivot -> pivot.getString("pivotdimval")).filter(HRStringUtils::isNotEmpty).collect(Collectors.toList());
        String baseDataNum = getBaseDataNum(queryFieldDy.getString("entitynumber"), dim);
        Set<ReportImportBaseDataBo> baseDataBos;
        /* 第一层：为赋值未匹配信息做铺垫 */
        if (!isCorrectData()) {
            // The set from the map is added to, but setBaseDataBoValue is called only with the
            // newly built records.
            Set<ReportImportBaseDataBo> allBaseDataBos = this.noMatchedBaseDataBoMap.getOrDefault(baseDataNum, Sets.newHashSetWithExpectedSize(16));
            baseDataBos = getBaseDataBos(baseDataNum, dimValues, BaseDataFromFunctionEnum.ANOBJ_PIVOT);
            allBaseDataBos.addAll(baseDataBos);
            this.noMatchedBaseDataBoMap.putIfAbsent(baseDataNum, allBaseDataBos);
            setBaseDataBoValue(baseDataNum, baseDataBos);
        } else {
            // 已校正数据，直接使用已有的匹配结果
            baseDataBos = this.noMatchedBaseDataBoMap.getOrDefault(baseDataNum, Sets.newHashSetWithExpectedSize(16));
        }

        /* 第二层：处理值 */
        for (DynamicObject anObjPivot : anObjPivots) {
            // Each pivot row holds one value string, which is rewritten on its own.
            String pivotDimVal = anObjPivot.getString("pivotdimval");
            if (HRStringUtils.isEmpty(pivotDimVal)) {
                continue;
            }
            // Only records tagged ANOBJ_PIVOT and fully matched take part, so a value shared with
            // another source is not rewritten by that source's record.
            String newObjectStr = replaceBaseDataIds(pivotDimVal, baseDataBos, BaseDataFromFunctionEnum.ANOBJ_PIVOT);
            anObjPivot.set("pivotdimval", newObjectStr);
        }
    }

    public void parseAnObjGroupField(List<DynamicObject> queryFields, List<DynamicObject> anObjGroupFields) {
        // Group fields refer to query fields by id, so the map is keyed by id; duplicate ids make
        // toMap throw.
        Map<Long, DynamicObject> queryFieldMap = queryFields.stream()
                .collect(Collectors.toMap(field -> field.getLong("id"), Function.identity()));
        parseAnObjPivotGroupFieldBaseDataId(queryFieldMap, anObjGroupFields, false);
        // Resolves every entity still holding unresolved records, not only those added by group
        // fields.
        noMatchedBaseDataBoMap.forEach(this::setBaseDataBoValue);

        // The replace pass runs even in correction mode and uses the records already present in
        // the map.
        parseAnObjPivotGroupFieldBaseDataId(queryFieldMap, anObjGroupFields, true);
    }

    /**
     * Collects or replaces the base-data values in group-item conditions. Only group fields whose
     * source field is classified as "baseData" are handled.
     */
    private void parseAnObjPivotGroupFieldBaseDataId(Map<Long, DynamicObject> queryFieldMap, List<DynamicObject> anObjGroupFields, boolean replaceId) {
        // 已校正数据时跳过首次解析
        if (!replaceId && isCorrectData()) {
            return;
        }
        for (DynamicObject anObjGroupField : anObjGroupFields) {
            DynamicObjectCollection groupEntry = anObjGroupField.getDynamicObjectCollection("group");
            long queryFieldId = anObjGroupField.getLong("anobjfield");
            // The referenced query field must exist, because it is dereferenced directly.
            DynamicObject queryFieldDy = queryFieldMap.get(queryFieldId);
            String fieldAlias = queryFieldDy.getString("fieldalias");
            String controlType = queryFieldDy.getString("controltype");
            String complexType = queryFieldDy.getString("complextype");
            String valueType = queryFieldDy.getString("valuetype");
            // 获取依赖字段的分组类型，只处理基础资料类型
            String groupFieldType = AnObjGroupFieldService.getInstance().getDependQueryFieldTyp(fieldAlias, valueType, complexType, controlType);
            String baseDataNum = getBaseDataNum(queryFieldDy.getString("entitynumber"), fieldAlias);
            StringBuilder objectIdSb = new StringBuilder();
            for (DynamicObject groupItemDy : groupEntry) {
                String condition = groupItemDy.getString("itemcondition");
                if (HRStringUtils.isEmpty(condition) || !HRStringUtils.equals(groupFieldType, "baseData")) {
                    continue;
                }
                // 替换基础资料ID
                if (replaceId) {
                    // No records for this entity leaves the condition unchanged.
                    Set<ReportImportBaseDataBo> baseDataBoSet = this.noMatchedBaseDataBoMap.get(baseDataNum);
                    if (baseDataBoSet == null) {
                        continue;
                    }
                    // The whole condition string is handed to replaceBaseDataIds, so a comma list
                    // inside one item is handled piece by piece.
                    String newObjectStr = replaceBaseDataIds(condition, baseDataBoSet, BaseDataFromFunctionEnum.ANOBJ_GROUP_FIELD);
                    groupItemDy.set("itemcondition", newObjectStr);
                } else {
                    // Collect pass: all conditions of this field are joined with commas. For
                    // example, "Aεx" and "Bεy" give "Aεx,Bεy,".
                    objectIdSb.append(condition).append(",");
                }
            }
            // In the replace pass nothing is appended, so the builder stays empty and the collect
            // step below is skipped.
            if (objectIdSb.length() == 0) {
                continue;
            }
            // Drops the trailing comma before the values are split into records.
            String objectIdStr = objectIdSb.substring(0, objectIdSb.length() - 1);
            Set<ReportImportBaseDataBo> baseDataBos = getBaseDataBos(baseDataNum, objectIdStr, BaseDataFromFunctionEnum.ANOBJ_GROUP_FIELD);
            Set<ReportImportBaseDataBo> baseDataBoSet = this.noMatchedBaseDataBoMap.getOrDefault(baseDataNum, Sets.newHashSetWithExpectedSize(16));
            baseDataBoSet.addAll(baseDataBos);
            this.noMatchedBaseDataBoMap.putIfAbsent(baseDataNum, baseDataBoSet);
        }
    }

    public void parseAnObjCalculateField(List<DynamicObject> anObjCalFields, List<DynamicObject> queryFields) {
        // Calculated fields on the analysis object are tagged ANOBJ_CAL_FIELD, so only their own
        // records are used when formulas are rewritten.
        parseCalculateFields(anObjCalFields, queryFields, BaseDataFromFunctionEnum.ANOBJ_CAL_FIELD);
    }

    // =========================================报表设计返回的数据===============================================

    public void parseReportDataFilter(DynamicObject reportDy, List<DynamicObject> anObjQueryFields) {
        // Same conversion as the analysis-object filter, but records are tagged RPT_DATA_FILTER.
        String dataFilter = reportDy.getString("datafilter");
        dataFilter = parseDataFilter(dataFilter, anObjQueryFields, BaseDataFromFunctionEnum.RPT_DATA_FILTER);
        reportDy.set("datafilter", dataFilter);
    }

    public void parseReportCalculateField(List<DynamicObject> reportCalFields, List<DynamicObject> queryFields) {
        // Report calculated fields share the formula logic and are tagged RPT_CAL_FIELD.
        parseCalculateFields(reportCalFields, queryFields, BaseDataFromFunctionEnum.RPT_CAL_FIELD);
    }

    public void parseReportJumpConfig(List<DynamicObject> reportJumpDys, List<DynamicObject> queryFields) {
        // No jump configs means nothing to do.
        if (reportJumpDys == null || reportJumpDys.isEmpty()) {
            return;
        }
        // Base-data target aliases are those whose complex type is base data or whose alias ends
        // in ".id".
        Set<String> baseDataQueryFieldAlias = getBaseDataQueryFields(queryFields, false);
        Map<String, DynamicObject> queryFieldMap = queryFields.stream()
                .collect(Collectors.toMap(field -> field.getString("fieldalias"), Function.identity()));
        parseReportJumpBaseDataId(reportJumpDys, queryFieldMap, baseDataQueryFieldAlias, false);
        // Resolves the collected numbers before the second walk rewrites the rule values.
        noMatchedBaseDataBoMap.forEach(this::setBaseDataBoValue);

        parseReportJumpBaseDataId(reportJumpDys, queryFieldMap, baseDataQueryFieldAlias, true);
    }

    /**
     * Jump rules copy a literal source value into a target field. When the target is a base-data
     * field, that literal holds ε-encoded references.
     */
    private void parseReportJumpBaseDataId(List<DynamicObject> reportJumpDys, Map<String, DynamicObject> queryFieldMap, Set<String> baseDataQueryFieldAlias, boolean replaceId) {
        // 已校正数据时跳过首次解析
        if (!replaceId && isCorrectData()) {
            return;
        }
        for (DynamicObject reportJumpDy : reportJumpDys) {
            DynamicObjectCollection jumpRuleEntry = reportJumpDy.getDynamicObjectCollection("jumpruleentry");
            for (DynamicObject jumpRuleDy : jumpRuleEntry) {
                String type = jumpRuleDy.getString("type");
                String sourceValue = null;
                String targetValue = jumpRuleDy.getString("targetfield");
                // 类型为值时才取源字段的值
                if (HRStringUtils.equals(type, "value")) {
                    sourceValue = jumpRuleDy.getString("sourcefield");
                }
                // 源值为空，或者目标字段不是基础资料类型则跳过
                if (sourceValue == null || !baseDataQueryFieldAlias.contains(targetValue)) {
                    continue;
                }
                // The target alias is known to be in baseDataQueryFieldAlias, which was built from
                // the same query fields as this map.
                DynamicObject queryFieldDy = queryFieldMap.get(targetValue);
                String baseDataNum = getBaseDataNum(queryFieldDy.getString("entitynumber"), targetValue);

                if (replaceId) {
                    Set<ReportImportBaseDataBo> baseDataBoSet = this.noMatchedBaseDataBoMap.get(baseDataNum);
                    if (baseDataBoSet == null) {
                        continue;
                    }
                    // The rewritten literal replaces the rule's source field; pieces that did not
                    // fully match keep their "numberεname" text.
                    String newObjectStr = replaceBaseDataIds(sourceValue, baseDataBoSet, BaseDataFromFunctionEnum.RPT_JUMP);
                    jumpRuleDy.set("sourcefield", newObjectStr);
                } else {
                    // Collect pass: the literal is split on commas into records tagged RPT_JUMP.
                    Set<ReportImportBaseDataBo> baseDataBos = getBaseDataBos(baseDataNum, sourceValue, BaseDataFromFunctionEnum.RPT_JUMP);
                    Set<ReportImportBaseDataBo> baseDataBoSet = noMatchedBaseDataBoMap.getOrDefault(baseDataNum, Sets.newHashSetWithExpectedSize(16));
                    baseDataBoSet.addAll(baseDataBos);
                    noMatchedBaseDataBoMap.putIfAbsent(baseDataNum, baseDataBoSet);
                }
            }
        }
    }

    public void parseReportConditionFormat(DynamicObject reportDy) {
        // Rows and columns are stored as JSON; empty strings leave empty lists.
        String rowStr = reportDy.getString("row");
        String colStr = reportDy.getString("column");
        List<RowFieldInfo> rows = Lists.newArrayListWithCapacity(16);
        List<FieldInfo> columns = Lists.newArrayListWithCapacity(16);
        if (HRStringUtils.isNotEmpty(rowStr)) {
            rows = SerializationUtils.fromJsonStringToList(rowStr, RowFieldInfo.class);
        }
        if (HRStringUtils.isNotEmpty(colStr)) {
            columns = SerializationUtils.fromJsonStringToList(colStr, FieldInfo.class);
        }
        // 第一次解析行列字段样式规则中的基础资料
        for (RowFieldInfo row : rows) {
            // Rows with merge type "1" hold nested child fields, whose style rules are collected
            // through recursive; other rows use their group field.
            if (HRStringUtils.equals(row.getMergeType(), "1")) {
                // 合并类型为1时处理其子字段
                recursive(row._getChildFields(), field -> parseReportFieldInfoForStyle(field, noMatchedBaseDataBoMap, false));
            } else {
                parseReportFieldInfoForStyle(row.getGroupName(), noMatchedBaseDataBoMap, false);
            }
        }
        for (FieldInfo col : columns) {
            parseReportFieldInfoForStyle(col, noMatchedBaseDataBoMap, false);
        }
        // One lookup per entity covers the style values gathered from both rows and columns.
        noMatchedBaseDataBoMap.forEach(this::setBaseDataBoValue);

        // The second walk follows the same row and column order, now rewriting the rule values.
        for (RowFieldInfo row : rows) {
            if (HRStringUtils.equals(row.getMergeType(), "1")) {
                // 合并类型为1时处理其子字段
                recursive(row._getChildFields(), field -> parseReportFieldInfoForStyle(field, noMatchedBaseDataBoMap, true));
            } else {
                parseReportFieldInfoForStyle(row.getGroupName(), noMatchedBaseDataBoMap, true);
            }
        }
        for (FieldInfo col : columns) {
            parseReportFieldInfoForStyle(col, noMatchedBaseDataBoMap, true);
        }

        // Both lists are serialized back even when nothing changed, so a missing row or column
        // value is written as an empty serialized list.
        reportDy.set("row", SerializationUtils.toJsonString(rows));
        reportDy.set("column", SerializationUtils.toJsonString(columns));
    }

    public void parseReportFilter(List<DynamicObject> filterDyList, List<DynamicObject> queryFields) {
        // No filters means nothing to do.
        if (filterDyList == null || filterDyList.isEmpty()) {
            return;
        }
        // Filters point to query fields by id; duplicate ids make toMap throw.
        Map<Long, DynamicObject> queryFieldMap = queryFields.stream()
                .collect(Collectors.toMap(field -> field.getLong("id"), Function.identity()));
        parseReportFilterBaseDataId(filterDyList, queryFieldMap, false);
        // Resolves the default and range values collected from every filter before rewriting them.
        noMatchedBaseDataBoMap.forEach(this::setBaseDataBoValue);

        parseReportFilterBaseDataId(filterDyList, queryFieldMap, true);
    }

    /**
     * Each base-data or admin-org filter can carry a default value and a selection range, both
     * comma lists of references. They are collected and rewritten separately under their own
     * source tags.
     */
    private void parseReportFilterBaseDataId(List<DynamicObject> filterDyList, Map<Long, DynamicObject> queryFieldMap, boolean replaceId) {
        // 已校正数据时跳过首次解析
        if (!replaceId && isCorrectData()) {
            return;
        }
        for (DynamicObject filterDy : filterDyList) {
            String filterType = filterDy.getString("filtertype");
            // Filters of any other type are skipped.
            if (!HRStringUtils.equals(filterType, FilterType.BASE_DATA.getValue())
                    && !HRStringUtils.equals(filterType, FilterType.ADMIN_ORG.getValue())) {
                continue;
            }
            // 只处理基础资料和行政组织类型的过滤
            DynamicObject queryFieldDy = queryFieldMap.get(filterDy.getLong("anobjfield"));
            // 过滤字段不存在则跳过
            if (queryFieldDy == null) {
                continue;
            }
            String entityNumber = queryFieldDy.getString("entitynumber");
            String fieldAlias = queryFieldDy.getString("fieldalias");
            // Both the default value and the range resolve against the same entity, worked out
            // from the filter's query field.
            String baseDataNum = getBaseDataNum(entityNumber, fieldAlias);

            // 处理基础资料默认值
            String defaultValueStr = filterDy.getString("bddefaultvalue");
            // The default value is tagged RPT_FILTER_DEFAULT, so it is rewritten only from records
            // collected from defaults.
            if (HRStringUtils.isNotEmpty(defaultValueStr)) {
                if (replaceId) {
                    Set<ReportImportBaseDataBo> allBaseDataBos = noMatchedBaseDataBoMap.get(baseDataNum);
                    if (allBaseDataBos == null) {
                        // Leaving here also skips this filter's range, but the range uses the same
                        // entity and would find no records either.
                        continue;
                    }
                    String newObjectStr = replaceBaseDataIds(defaultValueStr, allBaseDataBos, BaseDataFromFunctionEnum.RPT_FILTER_DEFAULT);
                    filterDy.set("bddefaultvalue", newObjectStr);
                } else {
                    Set<ReportImportBaseDataBo> baseDataBos = getBaseDataBos(baseDataNum, defaultValueStr, BaseDataFromFunctionEnum.RPT_FILTER_DEFAULT);
                    Set<ReportImportBaseDataBo> baseDataBoSet = noMatchedBaseDataBoMap.getOrDefault(baseDataNum, Sets.newHashSetWithExpectedSize(16));
                    baseDataBoSet.addAll(baseDataBos);
                    noMatchedBaseDataBoMap.putIfAbsent(baseDataNum, baseDataBoSet);
                }
            }

            // 处理选择范围
            String filterRangeStr = filterDy.getString("bdfilterrange");
            // The selection range is tagged RPT_FILTER_CHOOSE and goes through the same collect
            // and replace steps as the default value.
            if (HRStringUtils.isNotEmpty(filterRangeStr)) {
                if (replaceId) {
                    Set<ReportImportBaseDataBo> allBaseDataBos = noMatchedBaseDataBoMap.get(baseDataNum);
                    if (allBaseDataBos == null) {
                        continue;
                    }
                    String newObjectStr = replaceBaseDataIds(filterRangeStr, allBaseDataBos, BaseDataFromFunctionEnum.RPT_FILTER_CHOOSE);
                    filterDy.set("bdfilterrange", newObjectStr);
                } else {
                    Set<ReportImportBaseDataBo> baseDataBos = getBaseDataBos(baseDataNum, filterRangeStr, BaseDataFromFunctionEnum.RPT_FILTER_CHOOSE);
                    Set<ReportImportBaseDataBo> baseDataBoSet = noMatchedBaseDataBoMap.getOrDefault(baseDataNum, Sets.newHashSetWithExpectedSize(16));
                    baseDataBoSet.addAll(baseDataBos);
                    noMatchedBaseDataBoMap.putIfAbsent(baseDataNum, baseDataBoSet);
                }
            }
        }
    }

    public void parseReportCustomSort(List<DynamicObject> customSortDyList) {
        // No sort settings means nothing to do.
        if (customSortDyList == null || customSortDyList.isEmpty()) {
            return;
        }
        parseReportCustomSortBaseDataId(customSortDyList, false);
        // Resolves the collected sort values before the rows are rewritten.
        noMatchedBaseDataBoMap.forEach(this::setBaseDataBoValue);

        parseReportCustomSortBaseDataId(customSortDyList, true);
    }

    /**
     * Custom-sort rows keep their ordered values in an entry whose "string" column holds
     * "numberεname". The replace pass moves each resolved id into the column that fits the row's
     * value type.
     */
    public void parseReportCustomSortBaseDataId(List<DynamicObject> customSortDyList, boolean replaceId) {
        if (!replaceId && isCorrectData()) {
            return;
        }
        for (DynamicObject sortDy : customSortDyList) {
            // Only "basedata" sort rows hold references.
            String fieldType = sortDy.getString("fieldtype");
            // 只处理基础资料类型的自定义排序
            if (!HRStringUtils.equals(fieldType, "basedata")) {
                continue;
            }
            DynamicObjectCollection idCol = sortDy.getDynamicObjectCollection("entryentity");
            // Collects the raw strings, including any without ε, which getBaseDataBos then skips.
            List<String> baseDataStrList = idCol.stream()
                    .map(idDy -> idDy.getString("string"))
                    .collect(Collectors.toList());
            // The entity number comes straight from the sort row rather than from a field alias.
            String baseDataNum = sortDy.getString("entitynumber");
            if (replaceId) {
                Set<ReportImportBaseDataBo> allBaseDataBos = noMatchedBaseDataBoMap.get(baseDataNum);
                if (allBaseDataBos == null) {
                    continue;
                }
                // The row's value type, not the looked-up id type, decides which column gets the
                // new id.
                String idType = sortDy.getString("valuetype");
                for (DynamicObject row : idCol) {
                    String originNumberName = row.getString("string");
                    String newObjectStr = replaceBaseDataIds(originNumberName, allBaseDataBos, BaseDataFromFunctionEnum.RPT_CUS_SORT);
                    // A value returned unchanged had no fully matched record, so its row keeps the
                    // original string.
                    if (HRStringUtils.equals(originNumberName, newObjectStr)) {
                        continue;
                    }
                    // 长整型ID存到long列，其他存到string列
                    if (HRStringUtils.equals(idType, "long")) {
                        // A "long" row stores the parsed id in the long column and clears the
                        // string column. For example, "101" becomes long 101 with string null.
                        long longId = Long.parseLong(newObjectStr);
                        row.set("long", longId);
                        row.set("string", null);
                    } else {
                        row.set("string", newObjectStr);
                    }
                }
            } else {
                // Collect pass: the entry values become records tagged RPT_CUS_SORT.
                Set<ReportImportBaseDataBo> baseDataBos = getBaseDataBos(baseDataNum, baseDataStrList, BaseDataFromFunctionEnum.RPT_CUS_SORT);
                Set<ReportImportBaseDataBo> baseDataBoSet = noMatchedBaseDataBoMap.getOrDefault(baseDataNum, Sets.newHashSetWithExpectedSize(16));
                baseDataBoSet.addAll(baseDataBos);
                noMatchedBaseDataBoMap.putIfAbsent(baseDataNum, baseDataBoSet);
            }
        }
    }

    /**
     * Style rules of base-data and admin-org type keep their value as a JSON array of references.
     * The collect pass reads it into records, and the replace pass rewrites the array.
     */
    private void parseReportFieldInfoForStyle(FieldInfo field, Map<String, Set<ReportImportBaseDataBo>> allBaseDataBoMap, boolean replaceId) {
        if (!replaceId && isCorrectData()) {
            return;
        }
        String entityNumber = field.getEntityNumber();
        String fieldAlias = field.getNumber();
        List<ReportStyleMapInfo> styleMaps = field.getStyleMaps();
        // A field without style maps has nothing to process.
        if (styleMaps == null) {
            return;
        }
        for (ReportStyleMapInfo styleMap : styleMaps) {
            ReportStyleRuleInfo ruleInfo = styleMap.getR();
            String pt = ruleInfo.getPt();
            // Rules of other parameter types are skipped.
            if (!HRStringUtils.equals(pt, ParamTypeEnum.BASEDATA.getType())
                    && !HRStringUtils.equals(pt, ParamTypeEnum.ADMINORG.getType())) {
                continue;
            }
            String value = ruleInfo.getV();
            if (HRStringUtils.isEmpty(value)) {
                continue;
            }
            // The entity comes from the field's own entity number and alias, not from the query
            // fields.
            String baseDataNum = getBaseDataNum(entityNumber, fieldAlias);
            if (replaceId) {
                Set<ReportImportBaseDataBo> allBaseDataBos = this.noMatchedBaseDataBoMap.get(baseDataNum);
                if (allBaseDataBos == null) {
                    continue;
                }
                // Joins the array, replaces, then splits and re-serializes it. For example,
                // ["Aεx","Bεy"] becomes "Aεx,Bεy", then "101,Bεy" if only Aεx matched, then
                // ["101","Bεy"].
                List<String> ids = SerializationUtils.fromJsonString(value, List.class);
                value = String.join(",", ids);
                String newObjectStr = replaceBaseDataIds(value, allBaseDataBos, BaseDataFromFunctionEnum.RPT_CONDITION_FORMAT);
                List<String> newIds = Arrays.stream(newObjectStr.split(",")).collect(Collectors.toList());
                newObjectStr = SerializationUtils.toJsonString(newIds);
                ruleInfo.setV(newObjectStr);
            } else {
                // Each array element becomes at most one record; elements without ε are ignored.
                List<String> ids = SerializationUtils.fromJsonString(value, List.class);
                Set<ReportImportBaseDataBo> baseDataBos = getBaseDataBos(baseDataNum, ids, BaseDataFromFunctionEnum.RPT_CONDITION_FORMAT);
                // The map comes in as an argument, and every caller passes noMatchedBaseDataBoMap.
                Set<ReportImportBaseDataBo> baseDataBoSet = allBaseDataBoMap.getOrDefault(baseDataNum, Sets.newHashSetWithExpectedSize(16));
                baseDataBoSet.addAll(baseDataBos);
                allBaseDataBoMap.putIfAbsent(baseDataNum, baseDataBoSet);
            }
        }
    }

    /**
     * 递归处理子字段，类型为0的字段本身不处理，但会继续处理其子字段
     */
    private void recursive(List<FieldInfo> childFields, Consumer<FieldInfo> consumer) {
        // A null or empty list ends the recursion.
        if (CollectionUtils.isEmpty(childFields)) {
            return;
        }
        for (FieldInfo children : childFields) {
            // Type "0" fields are not passed to the consumer, but their own fields are still
            // walked, so deeper levels are reached.
            if (!"0".equals(children.getType())) {
                consumer.accept(children);
            }
            if (CollectionUtils.isNotEmpty(children.getFields())) {
                recursive(children.getFields(), consumer);
            }
        }
    }

    /**
     * With onlyIdField set, only aliases ending in ".id" are returned. Otherwise, fields whose
     * complex type is base data are added as well.
     */
    private Set<String> getBaseDataQueryFields(List<DynamicObject> queryFields, boolean onlyIdField) {
        if (onlyIdField) {
            return queryFields.stream()
                    .filter(queryField -> queryField.getString("fieldalias").endsWith(".id"))
                    .map(queryField -> queryField.getString("fieldalias"))
                    .collect(Collectors.toSet());
        }
        return queryFields.stream()
                .filter(queryField ->
                        AnalyseObjectUtil.isBaseDataType(queryField.getString("complextype"))
                                || queryField.getString("fieldalias").endsWith(".id"))
                .map(queryField -> queryField.getString("fieldalias"))
                .collect(Collectors.toSet());
    }

    private String parseDataFilter(String dataFilter, List<DynamicObject> queryFields, BaseDataFromFunctionEnum fromFunction) {
        // An empty filter is returned as it is, without being parsed.
        if (HRStringUtils.isEmpty(dataFilter)) {
            return dataFilter;
        }

        // Keyed by alias; duplicate aliases make toMap throw.
        Map<String, DynamicObject> queryFieldMap = queryFields.stream()
                .collect(Collectors.toMap(field -> field.getString("fieldalias"), Function.identity()));

        // The condition is parsed once and the same object is walked twice, so the values
        // collected in pass one are rewritten in pass two before it is re-serialized.
        RuleConditionInfo conditionInfo = SerializationUtils.fromJsonString(dataFilter, RuleConditionInfo.class);
        parseDataFilterBaseDataId(conditionInfo, queryFieldMap, fromFunction, false);
        noMatchedBaseDataBoMap.forEach(this::setBaseDataBoValue);

        parseDataFilterBaseDataId(conditionInfo, queryFieldMap, fromFunction, true);
        return SerializationUtils.toJsonString(conditionInfo);
    }

    /**
     * Each condition names a field through its param; only "dynamicObject" conditions with a value
     * carry references. These are collected or replaced as one comma list.
     */
    private void parseDataFilterBaseDataId(RuleConditionInfo conditionInfo, Map<String, DynamicObject> queryFieldMap, BaseDataFromFunctionEnum fromFunction, boolean replaceId) {
        // 已校正数据时跳过首次解析
        if (!replaceId && isCorrectData()) {
            return;
        }
        for (ConditionInfo info : conditionInfo.getConditionList()) {
            // 把param里面的HR过滤参数标识转换为字段别名，用于拿到对应的查询字段
            String fieldAlias = info.getParam();
            for(DynamicObject queryFieldDy : queryFields) {
                QueryFieldCommonBo queryFieldCommonBo = new QueryFieldCommonBo();
                queryFieldCommonBo.setEntityNumber(queryFieldDy.getString("entitynumber"));
                queryFieldCommonBo.setFieldAlias(queryFieldDy.getString("fieldalias"));
                queryFieldCommonBo.setFieldPath(queryFieldDy.getString("fieldpath"));
                if (queryFieldCommonBo.getHRFilterParam().equals(fieldAlias)){
                    fieldAlias = queryFieldCommonBo.getFieldAlias();
                    break;
                }
            }
            String paramType = info.getParamType();
            // The alias must exist in queryFieldMap for "dynamicObject" conditions, because the
            // field is dereferenced right after the type check.
            DynamicObject queryFieldDy = queryFieldMap.get(fieldAlias);
            String objectStr = info.getValue();
            if (!HRStringUtils.equals(paramType, "dynamicObject") || HRStringUtils.isEmpty(objectStr)) {
                continue;
            }
            String baseDataNum = getBaseDataNum(queryFieldDy.getString("entitynumber"), fieldAlias);

            if (replaceId) {
                Set<ReportImportBaseDataBo> allBaseDataBos = noMatchedBaseDataBoMap.get(baseDataNum);
                if (allBaseDataBos == null) {
                    continue;
                }
                // The rewritten value replaces the whole condition value; pieces with no fully
                // matched record stay encoded.
                String newObjectStr = replaceBaseDataIds(objectStr, allBaseDataBos, fromFunction);
                info.setValue(newObjectStr);
            } else {
                // Collect pass: the value is split on commas into records tagged with the caller's
                // source.
                Set<ReportImportBaseDataBo> baseDataBos = getBaseDataBos(baseDataNum, objectStr, fromFunction);
                Set<ReportImportBaseDataBo> allBaseDataBos = noMatchedBaseDataBoMap.getOrDefault(baseDataNum, Sets.newHashSetWithExpectedSize(16));
                allBaseDataBos.addAll(baseDataBos);
                noMatchedBaseDataBoMap.putIfAbsent(baseDataNum, allBaseDataBos);
            }
        }
    }

    /**
     * For each record, splits the current string on commas. When a piece exactly equals the
     * record's "numberεname", and the record matched fully, has an id and comes from the same
     * source, every occurrence of that text in the string is replaced by the id. For example,
     * "Aεx,Bεy" with Aεx mapped to 101 gives "101,Bεy".
     */
    private String replaceBaseDataIds(String originBasDataStr, Set<ReportImportBaseDataBo> baseDataBos, BaseDataFromFunctionEnum getFromFunction) {
        for (ReportImportBaseDataBo baseDataBo : baseDataBos) {
            List<String> baseDataStrList = Lists.newArrayListWithCapacity(16);
            // The list is rebuilt from the string already updated by earlier records, so pieces
            // already replaced no longer equal any record's text.
            if (originBasDataStr.contains(",")) {
                baseDataStrList.addAll(Arrays.stream(originBasDataStr.split(",")).collect(Collectors.toList()));
            } else {
                baseDataStrList.add(originBasDataStr);
            }
            for (String baseDataStr : baseDataStrList) {
                // 只替换编号和名称都匹配且来源一致的基础资料
                if (!baseDataBo.getNumberMatched() || !baseDataBo.getNameMatched()
                        || baseDataBo.getFromFunction() != getFromFunction
                        || baseDataBo.getCurrentId() == null
                        || !HRStringUtils.equals(baseDataStr, baseDataBo.getOriginNumberAndName())) {
                    continue;
                }
                String originNumberAndName = baseDataBo.getOriginNumberAndName();
                originBasDataStr = originBasDataStr.replace(originNumberAndName, baseDataBo.getCurrentId().toString());
            }
        }
        // Returns the input unchanged when no record qualifies, which callers such as the
        // custom-sort code use to detect "no match".
        return originBasDataStr;
    }

    // 单个值替换为ID，字符串类型ID带双引号
    private String replaceBaseDataId(String originBasDataStr, Set<ReportImportBaseDataBo> baseDataBos) {
        // Matches a single whole value, with no comma splitting and no source check. The first
        // fully matched record wins.
        for (ReportImportBaseDataBo baseDataBo : baseDataBos) {
            String originNumberAndName = baseDataBo.getOriginNumberAndName();
            if (baseDataBo.getNumberMatched()
                    && baseDataBo.getNameMatched()
                    && baseDataBo.getCurrentId() != null
                    && HRStringUtils.equals(originBasDataStr, originNumberAndName)) {
                String idType = baseDataBo.getIdType();
                // Long ids are returned bare, and any other id type is wrapped in double quotes so
                // that it reads as a string literal in the formula.
                if (HRStringUtils.equals(idType, "long")) {
                    return baseDataBo.getCurrentId().toString();
                }
                return "\"" + baseDataBo.getCurrentId().toString() + "\"";
            }
        }
        // The value comes back unchanged when nothing matched, and handleExpr relies on that to
        // leave the formula alone.
        return originBasDataStr;
    }

    /**
     * Caches by alias only, so whichever entity number first resolves an alias decides its entity
     * for the rest of this instance. A null result is stored but read back as null, so it is
     * worked out again next time.
     */
    private String getBaseDataNum(String entityNum, String fieldAlias) {
        String baseDataNum = this.fieldBaseDataMap.get(fieldAlias);
        if (baseDataNum == null) {
            baseDataNum = AnalyseObjectUtil.parseFieldAliasGetBaseDataNum(entityNum, fieldAlias, entityTypeUtil);
            fieldBaseDataMap.put(fieldAlias, baseDataNum);
        }
        return baseDataNum;
    }

    private Set<ReportImportBaseDataBo> getBaseDataBos(String baseDataNum, String objectStr, BaseDataFromFunctionEnum fromFunction) {
        // Empty or null input yields an empty set, so collect passes add nothing.
        if (HRStringUtils.isEmpty(objectStr)) {
            return Sets.newHashSetWithExpectedSize(16);
        }
        // Splits on commas only; pieces keep any surrounding spaces.
        List<String> baseDataStrList = Arrays.stream(objectStr.split(",")).collect(Collectors.toList());
        return getBaseDataBos(baseDataNum, baseDataStrList, fromFunction);
    }

    private Set<ReportImportBaseDataBo> getBaseDataBos(String baseDataNum, List<String> baseDataStrList, BaseDataFromFunctionEnum fromFunction) {
        Set<ReportImportBaseDataBo> baseDataBos = Sets.newHashSetWithExpectedSize(16);
        for (String baseDataStr : baseDataStrList) {
            // 只处理“编号ε名称”格式的值
            if (!baseDataStr.contains("ε")) {
                continue;
            }
            // The part before ε is the number and the part after it is the name. For example,
            // "Aεx" gives number "A" and name "x".
            String[] split = baseDataStr.split("ε");
            String number = split[0];
            String name = split[1];
            ReportImportBaseDataBo baseDataBo = new ReportImportBaseDataBo(baseDataNum, number, name, fromFunction);
            baseDataBos.add(baseDataBo);
        }
        return baseDataBos;
    }

    /**
     * Resolves the records of one entity in a single query by number. It fills in the match flags,
     * current id and id type, and does nothing in correction mode.
     */
    private void setBaseDataBoValue(String baseDataNum, Set<ReportImportBaseDataBo> baseDataBos) {
        if (isCorrectData()) {
            return;
        }
        // 忽略已经解析过的内容
        List<String> numbers = baseDataBos.stream()
                .filter(bo -> bo.getNumberMatched() == null || bo.getNameMatched() == null)
                .map(ReportImportBaseDataBo::getOriginNumber)
                .collect(Collectors.toList());
        if (numbers.isEmpty()) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(baseDataNum);

        QFilter[] qFilters;
        Map<String, IDataEntityProperty> allFields = EntityMetadataCache.getDataEntityType(baseDataNum).getAllFields();
        // Versioned entities, meaning those with both "boid" and "iscurrentversion", are limited
        // to current versions so that each number maps to the live record.
        if (allFields.containsKey("boid") && allFields.containsKey("iscurrentversion")) {
            qFilters = new QFilter[]{
                    new QFilter("number", "in", numbers),
                    new QFilter("iscurrentversion", "=", Boolean.TRUE)
            };
        } else {
            qFilters = new QFilter[]{
                    new QFilter("number", "in", numbers)
            };
        }
        DynamicObjectCollection loadDys = helper.queryOriginalCollection("id,number,name", qFilters);
        // When the query returns duplicate numbers, the first row is kept.
        Map<String, DynamicObject> loadMap = loadDys.stream()
                .collect(Collectors.toMap(dy -> dy.getString("number"), Function.identity(), (k1, k2) -> k1));

        for (ReportImportBaseDataBo baseDataBo : baseDataBos) {
            // Records that were already resolved keep their existing results.
            if (!numbers.contains(baseDataBo.getOriginNumber())) {
                continue;
            }
            DynamicObject loadDy = loadMap.get(baseDataBo.getOriginNumber());
            if (loadDy == null) {
                // Number not found: both flags become false, so the record is reported and never
                // replaced.
                baseDataBo.setNumberMatched(false);
                baseDataBo.setNameMatched(false);
                continue;
            }
            // Number found but the name differs: the current id and name are recorded, but the
            // name flag is false, so the replace methods skip it and it is reported.
            if (!HRStringUtils.equals(loadDy.getString("name"), baseDataBo.getOriginName())) {
                baseDataBo.setNumberMatched(true);
                baseDataBo.setNameMatched(false);
                baseDataBo.setCurrentName(loadDy.getString("name"));
                baseDataBo.setCurrentId(loadDy.get("id"));
                baseDataBo.setIdType(getDynamicObjectIdType(loadDy));
                continue;
            }
            // Number and name both agree, so the record can be replaced.
            baseDataBo.setNumberMatched(true);
            baseDataBo.setNameMatched(true);
            baseDataBo.setCurrentId(loadDy.get("id"));
            baseDataBo.setIdType(getDynamicObjectIdType(loadDy));
        }
    }

    private String getDynamicObjectIdType(DynamicObject dynamicObject) {
        // Any id that is not a String counts as "long"; replaceBaseDataId quotes only the "string"
        // ids.
        return dynamicObject.get("id") instanceof String ? "string" : "long";
    }

    private void parseCalculateFields(List<DynamicObject> calFields, List<DynamicObject> queryFields, BaseDataFromFunctionEnum fromFunction) {
        // Keyed by alias; duplicate aliases make toMap throw.
        Map<String, DynamicObject> queryFieldMap = queryFields.stream()
                .collect(Collectors.toMap(field -> field.getString("fieldalias"), Function.identity()));
        // 只处理计算字段引用的ID类型字段
        Set<String> baseDataFields = getBaseDataQueryFields(queryFields, true);
        // Calculated fields collect from their formulas, then everything unresolved in the map is
        // looked up before the formulas are rewritten.
        parseCalculateFieldBaseDataId(calFields, baseDataFields, queryFieldMap, fromFunction, false);
        noMatchedBaseDataBoMap.forEach(this::setBaseDataBoValue);

        parseCalculateFieldBaseDataId(calFields, baseDataFields, queryFieldMap, fromFunction, true);
    }

    /**
     * Handles every calculated field that references a ".id" query field. Its view and run
     * formulas are tokenized, comparisons with encoded values are found in the view formula, and
     * the matching text is rewritten in both.
     */
    private void parseCalculateFieldBaseDataId(List<DynamicObject> calFields, Set<String> baseDataFields, Map<String, DynamicObject> queryFieldMap, BaseDataFromFunctionEnum fromFunction, boolean replaceId) {
        // 已校正数据时跳过首次解析
        if (!replaceId && isCorrectData()) {
            return;
        }
        for (DynamicObject calField : calFields) {
            DynamicObjectCollection refFieldEntry = calField.getDynamicObjectCollection("reffieldentry");
            // Only references of type "entityfield" that point at ".id" aliases are kept; fields
            // with none are skipped.
            List<DynamicObject> refBaseDataFields = refFieldEntry.stream()
                    .filter(refField ->
                            HRStringUtils.equals(refField.getString("reftype"), "entityfield")
                                    && baseDataFields.contains(refField.getString("reffieldalias")))
                    .collect(Collectors.toList());
            if (refBaseDataFields.isEmpty()) {
                continue;
            }
            // 快速判断变量是什么类型的基础资料
            Map<String, String> baseDataMap = Maps.newHashMapWithExpectedSize(16);
            // Records the base-data entity of each referenced id alias; handleExpr finds the
            // entity for a compared field through this map.
            for (DynamicObject baseDataField : refBaseDataFields) {
                String fieldAlias = baseDataField.getString("reffieldalias");

                // Each referenced alias must exist among the query fields, because it is
                // dereferenced directly.
                DynamicObject queryFieldDy = queryFieldMap.get(fieldAlias);
                String baseDataNum = getBaseDataNum(queryFieldDy.getString("entitynumber"), fieldAlias);
                baseDataMap.put(fieldAlias, baseDataNum);
            }
            Map<String, String> viewVarMap = Maps.newHashMapWithExpectedSize(16);
            Map<String, String> runVarMap = Maps.newHashMapWithExpectedSize(16);

            // 运行表达式
            String runExprStr = calField.getString("expr");
            // 显示表达式
            String viewExprStr = calField.getString("viewexpr");
            // 收集$包裹的字段，key为变量名，value为带$的字段
            parseExpr(viewExprStr, viewVarMap);
            // The view and run formulas are tokenized separately, so a number such as var2 may
            // name different fields in each.
            parseExpr(runExprStr, runVarMap);
            // 把表达式中的字段替换为变量名，便于解析
            for (Map.Entry<String, String> varEntry : viewVarMap.entrySet()) {
                String newVar = varEntry.getKey();
                String originVar = varEntry.getValue();
                viewExprStr = viewExprStr.replace(originVar, newVar);
            }
            for (Map.Entry<String, String> varEntry : runVarMap.entrySet()) {
                String newVar = varEntry.getKey();
                String originVar = varEntry.getValue();
                runExprStr = runExprStr.replace(originVar, newVar);
            }
            // Parses the formulas with the platform's spreadsheet-style expression parser.
            Expr expr = AbstractFunctionExecuteService.getExpr(runExprStr);
            Expr viewExpr = AbstractFunctionExecuteService.getExpr(viewExprStr);
            // The builders start from the parsed expressions' string forms, and handleExpr edits
            // them by text replacement.
            StringBuilder viewExprSb = new StringBuilder(viewExpr.toString());
            StringBuilder runExprSb = new StringBuilder(expr.toString());
            // Only the view tree is walked; any edit it makes is applied as text to both builders.
            handleExpr(viewExpr, viewExprSb, runExprSb, viewVarMap, runVarMap, baseDataMap, noMatchedBaseDataBoMap, fromFunction, replaceId);
            // 替换后把变量名还原为字段（var10 在 var1 之前）
            if (replaceId) {
                String finalViewExpr = viewExprSb.toString();
                String finalRunExpr = runExprSb.toString();
                // Sorting by descending name length restores "var10" before "var1". Otherwise
                // replacing "var1" would turn "var10" into "$f$0".
                for (Map.Entry<String, String> varEntry : viewVarMap.entrySet().stream()
                        .sorted((a, b) -> b.getKey().length() - a.getKey().length()).collect(Collectors.toList())) {
                    String originVar = varEntry.getKey();
                    String newVar = varEntry.getValue();
                    finalViewExpr = finalViewExpr.replace(originVar, newVar);
                }
                for (Map.Entry<String, String> varEntry : runVarMap.entrySet().stream()
                        .sorted((a, b) -> b.getKey().length() - a.getKey().length()).collect(Collectors.toList())) {
                    String originVar = varEntry.getKey();
                    String newVar = varEntry.getValue();
                    finalRunExpr = finalRunExpr.replace(originVar, newVar);
                }
                // Collapses a single quote next to a double quote into the double quote alone, so
                // a quoted string id inside a single-quoted literal ends up double-quoted only.
                finalViewExpr = finalViewExpr.replace("'\"", "\"");
                finalViewExpr = finalViewExpr.replace("\"'", "\"");
                finalRunExpr = finalRunExpr.replace("'\"", "\"");
                finalRunExpr = finalRunExpr.replace("\"'", "\"");
                calField.set("expr", finalRunExpr);
                calField.set("viewexpr", finalViewExpr);
            }
        }
    }

    /**
     * Scans one character at a time and records each "$...$" field as var1, var2 and so on, in
     * order. For example, for $a.id$ the first '$' opens field mode, "a.id" is gathered, and the
     * closing '$' stores var1 as "$a.id$".
     */
    private void parseExpr(String expr, Map<String, String> varMap) {
        boolean isQuotation = false;
        boolean isField = false;
        // 变量计数
        int varCount = 1;

        char[] exprArr = expr.toCharArray();
        StringBuilder fieldSb = new StringBuilder();
        // Characters inside double quotes are never added to the token outside field mode.
        for (char chr : exprArr) {
            if (specialChar.contains(chr)) {
                // Delimiters inside a field, such as spaces or brackets, are kept as part of the
                // field name.
                if (isField && chr != '$') {
                    fieldSb.append(chr);
                }
                if (chr == '$') {
                    isField = !isField;
                }
                if (chr == '"') {
                    isQuotation = !isQuotation;
                }

                if (fieldSb.length() > 0) {
                    // 函数名、字符串、关键字和数字不是字段，丢弃；遇到结束的$时记录字段
                    if (!isField && (chr == '(' || isQuotation
                            || specialStr.contains(fieldSb.toString())
                            || numberPattern.matcher(fieldSb.toString()).matches())) {
                        fieldSb = new StringBuilder();
                    } else if (chr == '$') {
                        String newFieldNum = "$" + fieldSb + "$";
                        varMap.put("var" + varCount++, newFieldNum);
                        fieldSb = new StringBuilder();
                        isField = false;
                    }
                }
                continue;
            }
            if (!isQuotation) {
                fieldSb.append(chr);
            }
        }
    }

    /**
     * Walks the parsed view formula looking for "=" or "!=" whose left side is a base-data field
     * and whose right side is an encoded single-quoted literal. Collect mode adds a record for it,
     * and replace mode rewrites the comparison in both formula strings.
     */
    private void handleExpr(Expr viewExpr, StringBuilder viewExprSb, StringBuilder runExprSb, Map<String, String> viewVarMap, Map<String, String> runVarMap, Map<String, String> baseDataMap, Map<String, Set<ReportImportBaseDataBo>> allBaseDataBoMap, BaseDataFromFunctionEnum fromFunction, boolean replaceId) {
        // 递归处理表达式中“字段 = '编号ε名称'”形式的基础资料比较
        if (viewExpr instanceof BinaryExpr) {
            BinaryExpr binaryExpr = (BinaryExpr) viewExpr;
            Operator operator = binaryExpr.getOperator();
            Expr left = binaryExpr.getLeft();
            Expr right = binaryExpr.getRight();

            if (HRStringUtils.equals(operator.getName(), "=") || HRStringUtils.equals(operator.getName(), "!=")) {
                // 名称或编号字段统一转换为对应的ID字段
                String var = viewVarMap.get(left.toString());
                if (var != null && var.contains("$")) {
                    var = var.substring(1, var.length() - 1);
                    if (var.endsWith(".name") || var.endsWith(".number")) {
                        var = var.substring(0, var.lastIndexOf(".")) + ".id";
                    }
                }
                String baseDataNum = baseDataMap.get(var);
                String value = right.toString();
                // Only literals wrapped in single quotes are handled. Two characters are stripped
                // from each end to leave the raw "numberεname".
                if (baseDataNum != null && HRStringUtils.isNotEmpty(value) && value.startsWith("\'") && value.endsWith("\'")) {
                    String newValue = value.substring(2, value.length() - 2);
                    if (replaceId) {
                        Set<ReportImportBaseDataBo> allBaseDataBos = noMatchedBaseDataBoMap.get(baseDataNum);
                        if (allBaseDataBos == null) {
                            // Returning here also skips recursion into this node's operands.
                            return;
                        }
                        String baseDataId = replaceBaseDataId(newValue, allBaseDataBos);
                        if (HRStringUtils.equals(baseDataId, newValue)) {
                            return;
                        }
                        // The text "var = 'literal'" is replaced in both builders wherever the
                        // same text appears. In the run formula that depends on its var numbering
                        // lining up with the view's.
                        String origin = left + " " + operator.getName() + " " + value;
                        String viewExprStr = viewExprSb.toString().replace(origin, left + " " + operator.getName() + " " + baseDataId);
                        viewExprSb.replace(0, viewExprSb.length(), viewExprStr);
                        String runExprStr = runExprSb.toString().replace(origin, left + " " + operator.getName() + " " + baseDataId);
                        runExprSb.replace(0, runExprSb.length(), runExprStr);
                    } else if (newValue.contains("ε")) {
                        String[] split = newValue.split("ε");
                        String number = split[0];
                        String name = split[1];
                        ReportImportBaseDataBo baseDataBo = new ReportImportBaseDataBo(baseDataNum, number, name, fromFunction);
                        Set<ReportImportBaseDataBo> baseDataBos = allBaseDataBoMap.getOrDefault(baseDataNum, Sets.newHashSetWithExpectedSize(16));
                        baseDataBos.add(baseDataBo);
                        allBaseDataBoMap.putIfAbsent(baseDataNum, baseDataBos);
                    }
                }
            }
            // Both operands are walked, so comparisons nested inside AND or OR style binary
            // expressions are also reached.
            handleExpr(left, viewExprSb, runExprSb, viewVarMap, runVarMap, baseDataMap, allBaseDataBoMap, fromFunction, replaceId);
            handleExpr(right, viewExprSb, runExprSb, viewVarMap, runVarMap, baseDataMap, allBaseDataBoMap, fromFunction, replaceId);
        } else if (viewExpr instanceof ExprList) {
            // Every expression in the list is visited.
            ExprList exprList = (ExprList) viewExpr;
            if (exprList.list != null) {
                for (Expr expr : exprList.list) {
                    handleExpr(expr, viewExprSb, runExprSb, viewVarMap, runVarMap, baseDataMap, allBaseDataBoMap, fromFunction, replaceId);
                }
            }
        } else if (viewExpr instanceof FunCall) {
            // Function arguments are searched, so comparisons inside calls such as IF conditions
            // are reached.
            FunCall funCall = (FunCall) viewExpr;
            if (funCall.getParams() != null) {
                for (Expr expr : funCall.getParams()) {
                    handleExpr(expr, viewExprSb, runExprSb, viewVarMap, runVarMap, baseDataMap, allBaseDataBoMap, fromFunction, replaceId);
                }
            }
        } else if (viewExpr instanceof Paren) {
            // Parenthesised sub-expressions are unwrapped and walked.
            Paren paren = (Paren) viewExpr;
            // 取括号包裹的内容
            Expr expr = paren.getExpr();
            if (expr != null) {
                handleExpr(expr, viewExprSb, runExprSb, viewVarMap, runVarMap, baseDataMap, allBaseDataBoMap, fromFunction, replaceId);
            }
        }
    }

    /**
     * Returns the live map rather than a copy, so anything done to it is seen by later parse and
     * replace passes.
     */
    public Map<String, Set<ReportImportBaseDataBo>> getNoMatchedBaseDataBoMap() {
        return noMatchedBaseDataBoMap;
    }

    public boolean isCorrectData() {
        // True switches the collectors and setBaseDataBoValue into reuse mode.
        return correctData;
    }

    public void setCorrectData(boolean correctData) {
        // Takes effect on the next parse call; existing records and their flags are kept.
        this.correctData = correctData;
    }
}
