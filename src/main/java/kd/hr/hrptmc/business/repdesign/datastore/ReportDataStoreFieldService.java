/*
 * Collects, for one report design, every field its stored data needs: row, column and legend
 * fields, filter fields, drill-down fields, fields referenced by summary calculated fields, sort
 * fields and quick-filter extension fields. getField drives the whole flow and gathers the results
 * into a FieldDataStoreBO. It reads the work reports and report configs, parses their row, column
 * and legend JSON into FieldInfo lists, and resolves each field number against the analysis
 * object's query fields, calculated fields, group fields and pivot indexes. Split-date fields,
 * whose numbers have the form alias!type, are normalised through handleDateSplitDate and
 * handleDateSplitCombo wherever a list is built. The isSaveSplitDateField flag, fixed at
 * construction, decides whether date-type split fields are kept as text fields or replaced by
 * their base field.
 */
package kd.hr.hrptmc.business.repdesign.datastore;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.model.report.SplitDateTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.anobj.AnObjGroupFieldService;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.business.calfield.CalculateFieldService;
import kd.hr.hrptmc.business.repdesign.ReportManageService;
import kd.hr.hrptmc.business.repdesign.enums.ControlType2ParamType;
import kd.hr.hrptmc.business.repdesign.enums.ParamTypeEnum;
import kd.hr.hrptmc.business.repdesign.enums.SortEnum;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;
import kd.hr.hrptmc.business.repdesign.info.FieldSortInfo;
import kd.hr.hrptmc.business.repdesign.info.RowFieldInfo;
import kd.hr.hrptmc.common.constant.repdesign.ReportManageConstants;
import kd.hr.hrptmc.common.model.anobj.AnObjGroupField;
import kd.hr.hrptmc.common.model.anobj.JoinEntityBo;
import kd.hr.hrptmc.common.model.anobj.PivotIndexFieldBo;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;
import kd.hr.hrptmc.common.model.calfield.CalculateFieldBo;

/**
 * 报表设计器中设计器存储字段服务类
 */
public class ReportDataStoreFieldService implements ReportManageConstants {

    private final static Log LOGGER = LogFactory.getLog(ReportDataStoreFieldService.class);

    /**
     * Join entities of the analysis object; only getFilterExtFieldInfoList reads them, to list
     * every entity field that a quick filter can name.
     */
    private final List<JoinEntityBo> joinEntityBos;
    /**
     * Report master record; its "id", "anobjid.id" and "drillingdrl" values key every query in
     * this class.
     */
    private final DynamicObject reportDy;
    /**
     * Assigned from the report's configs inside getRowAndColFieldInfoList, so it stays null until
     * getField has reached that step.
     */
    private DynamicObject[] reportConfigs;
    /**
     * When false, date-type split fields are removed from the field lists and only their base date
     * field is kept; when true, they stay and are retyped as plain text.
     */
    private boolean isSaveSplitDateField;

    /**
     * Leaves isSaveSplitDateField at false, so lists built by this instance drop date-type split
     * fields.
     */
    public ReportDataStoreFieldService(DynamicObject reportDy, List<JoinEntityBo> joinEntityBos) {
        this.joinEntityBos = joinEntityBos;
        this.reportDy = reportDy;
    }

    /**
     * 构造方法
     * @param reportDy 报表主数据动态实体
     * @param joinEntityBos 分析对象下关联实体数据集合
     * @param containSplitDateField 是否保存拆分时间的结果字段
     */
    public ReportDataStoreFieldService(DynamicObject reportDy, List<JoinEntityBo> joinEntityBos, boolean containSplitDateField) {
        this.joinEntityBos = joinEntityBos;
        this.reportDy = reportDy;
        this.isSaveSplitDateField = containSplitDateField;
    }

    /**
     * 获取设计器存储中所有字段
     */
    public FieldDataStoreBO getField() {
        FieldDataStoreBO fieldDataStoreBO = new FieldDataStoreBO();

        // Work reports of this report; their "row" and "column" JSON feeds the distinct, row,
        // column and sort lists.
        DynamicObject[] workRpts = ReportManageService.getWorkRpt(reportDy.getLong("id"));

        // Report configs hold the "type" and "legend" of each work report; getDistinctList and
        // getSortFieldDataStore key them by work report id.
        DynamicObject[] rptCfgDys = ReportManageService.getRptConfigs(reportDy.getLong("id"));

        List<List<FieldInfo>> distinctList = getDistinctList(workRpts, rptCfgDys);

        fieldDataStoreBO.setDistinctFieldInfoList(distinctList);

        List<FieldInfo> rowFieldInfoList = getRowFieldInfoList(workRpts);
        // Row numbers are captured before getRowAndColFieldInfoList appends columns and legends to
        // the same list, so the drill lookup sees row fields only.
        Set<String> rowFieldNumSet = Sets.newHashSetWithExpectedSize(128);
        for (FieldInfo fieldInfo : rowFieldInfoList) {
            rowFieldNumSet.add(fieldInfo.getNumber());
        }

        List<FieldInfo> colFieldInfoList = getColFieldInfoList(workRpts);

        long anObjId = reportDy.getLong("anobjid.id");

        AnalyseObjectService analyseObjectService = AnalyseObjectService.getInstance();

        List<QueryFieldBo> queryFieldBos = analyseObjectService.queryAndAssembleQueryFields(anObjId);

        // Returns rowFieldInfoList itself, with columns, legends and any missing base date fields
        // appended, not a new list.
        List<FieldInfo> fieldInfoList = getRowAndColFieldInfoList(rowFieldInfoList, colFieldInfoList, queryFieldBos);

        fieldDataStoreBO.setFieldInfoList(fieldInfoList);

        //计算字段FieldNumber
        Set<String> calFieldSet = Sets.newHashSetWithExpectedSize(fieldInfoList.size());
        for (FieldInfo fieldInfo : fieldInfoList) {
            // Field source "1" marks a calculated field; these numbers decide which summary
            // calculations getRelFieldInfoList expands.
            if ("1".equals(fieldInfo.getFieldSrc())) {
                calFieldSet.add(fieldInfo.getNumber());
            }
        }

        //过滤字段
        fieldDataStoreBO.setFilterFieldInfoList(getFilterFieldList(queryFieldBos));

        //分析对象下计算字段
        List<CalculateFieldBo> anCalculateFieldBoList = CalculateFieldService.getInstance().loadCalFieldsByAnObjIdForBo(anObjId, false);

        //下钻字段
        List<FieldInfo> drillFieldList = getDrillFieldList(rowFieldNumSet, queryFieldBos, anCalculateFieldBoList);
        fieldDataStoreBO.setDrillFieldInfoList(drillFieldList);

        //添加下钻字段中存在的计算字段
        for (FieldInfo fieldInfo : drillFieldList) {
            // Drill fields built from calculated fields also carry source "1", so summary
            // calculations reached only through drilling are expanded too.
            if ("1".equals(fieldInfo.getFieldSrc())) {
                calFieldSet.add(fieldInfo.getNumber());
            }
        }

        // Filled as a side effect of getRelFieldInfoList with the numbers of the summary
        // calculated fields in use, so it must be read only after that call.
        Set<String> summaryFieldSet = Sets.newHashSetWithExpectedSize(calFieldSet.size());

        //关联字段
        fieldDataStoreBO.setRefFieldInfoList(getRelFieldInfoList(queryFieldBos, calFieldSet, anCalculateFieldBoList, summaryFieldSet));

        // Summary calculated fields are removed from the row/column and drill lists only after
        // their referenced fields have been gathered as relational fields. For example, a summary
        // field "S" built on "a" and "b" leaves "a" and "b" in the relational list and drops "S"
        // here.
        fieldInfoList.removeIf(fi -> summaryFieldSet.contains(fi.getNumber()));
        drillFieldList.removeIf(df -> summaryFieldSet.contains(df.getNumber()));

        //排序字段
        fieldDataStoreBO.setSortFieldInfoList(getSortFieldDataStore(workRpts, rptCfgDys, queryFieldBos));

        //快速过滤字段
        fieldDataStoreBO.setFilterExtFieldInfoList(getFilterExtFieldInfoList());

        // Runs last, after every list above has been set and the summary fields removed.
        fieldDataStoreBO.genStoreFieldList();

        LOGGER.info("ReportDataStoreService_getField:{}", fieldDataStoreBO);
        return fieldDataStoreBO;
    }

    private List<SortFieldDataStoreBO> getSortFieldDataStore(DynamicObject[] workRpts, DynamicObject[] rptCfgDys, List<QueryFieldBo> queryFieldBos) {
        // Maps each config's work report id to its legend JSON; Collectors.toMap throws
        // IllegalStateException if two configs point to the same work report.
        Map<Long, String> legendMap = Arrays.stream(rptCfgDys).collect(Collectors.toMap(dy -> dy.getDynamicObject("workrpt").getLong("id"), dy -> dy.getString("legend")));

        List<SortFieldDataStoreBO> sortFieldDataStoreBOS = Lists.newArrayListWithExpectedSize(32);
        for (DynamicObject dynamicObject : workRpts) {
            SortFieldDataStoreBO rowBo = new SortFieldDataStoreBO();
            String row = dynamicObject.getString("row");
            if (HRStringUtils.isNotEmpty(row)) {
                List<FieldInfo> rowFieldInfoList = Lists.newArrayListWithExpectedSize(32);
                List<RowFieldInfo> rows = JSON.parseArray(row, RowFieldInfo.class);
                for (RowFieldInfo rowFieldInfo : rows) {
                    // A row group whose merge type is "1" does not add its own group field; its
                    // child fields are still passed to ReportManageService.recursive for every
                    // group.
                    if (!HRStringUtils.equals(rowFieldInfo.getMergeType(), "1")) {
                        rowFieldInfoList.add(rowFieldInfo.getGroupName());
                    }
                    ReportManageService.recursive(rowFieldInfo._getChildFields(), rowFieldInfoList::add);
                }

                rowBo.setRptWorkId(dynamicObject.getLong("id"));
                // Entry types are "r" for row, "c" for column and "l" for legend sort fields, each
                // tagged with the work report id, so one work report yields up to three entries.
                rowBo.setType("r");
                rowBo.setSortFieldInfoList(getSortFieldInfoList(rowFieldInfoList, queryFieldBos));

                sortFieldDataStoreBOS.add(rowBo);
            }

            String column = dynamicObject.getString("column");
            if (HRStringUtils.isNotEmpty(column)) {
                SortFieldDataStoreBO columnBo = new SortFieldDataStoreBO();
                columnBo.setRptWorkId(dynamicObject.getLong("id"));
                columnBo.setType("c");
                columnBo.setSortFieldInfoList(getSortFieldInfoList(JSON.parseArray(column, FieldInfo.class), queryFieldBos));

                sortFieldDataStoreBOS.add(columnBo);
            }

            // Legends come from the config map, not the work report; a work report without a
            // config gets null and is skipped.
            String legend = legendMap.get(dynamicObject.getLong("id"));
            if (StringUtils.isNotEmpty(legend)) {
                SortFieldDataStoreBO legendBo = new SortFieldDataStoreBO();
                legendBo.setRptWorkId(dynamicObject.getLong("id"));
                legendBo.setType("l");
                legendBo.setSortFieldInfoList(getSortFieldInfoList(JSON.parseArray(legend, FieldInfo.class), queryFieldBos));
                sortFieldDataStoreBOS.add(legendBo);
            }

        }
        return sortFieldDataStoreBOS;
    }

    /**
     * 获取行和列字段
     * @param rowFieldInfoList 行字段
     * @param colFieldInfoList 列字段
     * @param queryFieldBos 分析对象下查询字段
     * @return 行和列字段
     */
    private List<FieldInfo> getRowAndColFieldInfoList(List<FieldInfo> rowFieldInfoList,
                                                      List<FieldInfo> colFieldInfoList,
                                                      List<QueryFieldBo> queryFieldBos) {

        // Appends into the caller's row list, so the argument and the returned list are the same
        // object.
        rowFieldInfoList.addAll(colFieldInfoList);
        reportConfigs = ReportManageService.getRptConfigs(reportDy.getLong("id"));

        // 图例处理
        for (DynamicObject reportConfig : reportConfigs) {
            String json = reportConfig.getString("legend");
            if (HRStringUtils.isNotEmpty(json)) {
                List<FieldInfo> fieldInfoList = JSON.parseArray(json, FieldInfo.class);
                if (fieldInfoList != null) {
                    rowFieldInfoList.addAll(fieldInfoList);
                }
            }
        }

        // Keyed by field alias; toMap throws IllegalStateException if two query fields share an
        // alias.
        Map<String, QueryFieldBo> queryFieldBoMap = queryFieldBos.stream().collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, qf -> qf));

        //分析对象查询字段
        for (FieldInfo fieldInfo : rowFieldInfoList) {
            // Only fields without a stored control type are filled in; existing values are kept.
            if (HRStringUtils.isEmpty(fieldInfo.getControlType())) {
                if ("0".equals(fieldInfo.getFieldSrc())) {//分析对象字段

                    // A source "0" field must have its number among the query field aliases,
                    // because the lookup result is dereferenced directly.
                    fieldInfo.setControlType(queryFieldBoMap.get(fieldInfo.getNumber()).getControlType());
                } else {
                    // Any other source gets a default control type derived from its value type.
                    fieldInfo.setControlType(ReportDataStoreServiceHelper.getDefaultControlType(fieldInfo.getValueType()));
                }
            }

        }

        //处理日期类型的拆分日期
        handleDateSplitDate(rowFieldInfoList, queryFieldBos);

        // Runs after the date handling, so base date fields added there are checked too; the
        // surviving quarter, month and day splits become string combos.
        handleDateSplitCombo(rowFieldInfoList);

        return rowFieldInfoList;
    }


    /**
     * 获取行字段
     * @param workRpt 工作报表动态实体
     * @return 行字段
     */
    private List<FieldInfo> getRowFieldInfoList(DynamicObject[] workRpt) {
        List<FieldInfo> fieldInfoList = Lists.newArrayListWithExpectedSize(32);
        for (DynamicObject dynamicObject : workRpt) {
            String row = dynamicObject.getString("row");
            if (HRStringUtils.isNotEmpty(row)) {
                List<RowFieldInfo> rows = JSON.parseArray(row, RowFieldInfo.class);
                for (RowFieldInfo rowFieldInfo : rows) {
                    // Merge type "1" skips the group's own field, while its children are still
                    // collected.
                    if (!HRStringUtils.equals(rowFieldInfo.getMergeType(), "1")) {
                        fieldInfoList.add(rowFieldInfo.getGroupName());
                    }
                    ReportManageService.recursive(rowFieldInfo._getChildFields(), fieldInfoList::add);
                }
            }
        }
        // Fields of source "2" are excluded from the row list; the column list applies the same
        // rule.
        fieldInfoList.removeIf(fi -> "2".equals(fi.getFieldSrc()));
        return fieldInfoList;
    }

    /**
     * 获取列字段
     * @param workRpt 工作报表动态实体
     * @return 列字段
     */
    private List<FieldInfo> getColFieldInfoList(DynamicObject[] workRpt) {
        List<FieldInfo> fieldInfoList = Lists.newArrayListWithExpectedSize(32);
        for (DynamicObject dynamicObject : workRpt) {
            String column = dynamicObject.getString("column");
            if (HRStringUtils.isNotEmpty(column)) {
                // Column JSON is a flat FieldInfo array, unlike rows, which are grouped
                // RowFieldInfo entries.
                List<FieldInfo> columns = JSON.parseArray(column, FieldInfo.class);
                fieldInfoList.addAll(columns);
            }
        }
        fieldInfoList.removeIf(fi -> "2".equals(fi.getFieldSrc()));
        return fieldInfoList;
    }

    /**
     * 处理日期类型的拆分时间
     * @param fieldInfoList 待处理的行或列出字段
     * @param anoFieldList  对象下查询字段
     */
    private void handleDateSplitDate(List<FieldInfo> fieldInfoList, List<QueryFieldBo> anoFieldList) {
        //存储日期类型的拆分时间的id
        Set<String> splitDateFieldIdSet = Sets.newHashSetWithExpectedSize(fieldInfoList.size());

        for (FieldInfo fieldInfo : fieldInfoList) {
            // Example: given a field with id "100" numbered "hd!X", where X is none of the six
            // quarter, month or day types, id "100" is recorded.
            if (isDateSplitDate(fieldInfo)) {
                splitDateFieldIdSet.add(fieldInfo.getFieldId());

                if (isSaveSplitDateField) {
                    // Retyping mutates the FieldInfo in place, so every list that shares the
                    // object sees the text type.
                    fieldInfo.setValueType(DataTypeEnum.STRING.getDataTypeKey());
                    fieldInfo.setControlType(FieldControlType.TEXT.getValue());
                }

            }
        }

        // removeIf runs before the next loop, so removed split fields take no part in it.
        if (!isSaveSplitDateField) {
            //过滤掉日期类型的拆分时间
            fieldInfoList.removeIf(this::isDateSplitDate);
        }

        //过滤掉fieldInfoList中包含fieldId和当前包含！的
        for (FieldInfo fieldInfo : fieldInfoList) {
            // An id is dropped once the list already holds the plain field of that id, meaning a
            // number without "!". Continuing the example, a field "hd" with id "100" removes
            // "100"; otherwise "100" survives.
            if (splitDateFieldIdSet.contains(fieldInfo.getFieldId()) && !fieldInfo.getNumber().contains("!")) {
                splitDateFieldIdSet.remove(fieldInfo.getFieldId());
            }
        }

        // Each remaining id is added back as its plain query field, so a list that used only a
        // split date still carries the base date field. Ids not found among the query fields add
        // nothing.
        fieldInfoList.addAll(getFieldInfoByFieldIds(splitDateFieldIdSet, anoFieldList));
    }

    /**
     * 处理日期类型的拆分组合
     * @param fieldInfoList 待处理的行或列出字段
     */
    private void handleDateSplitCombo(List<FieldInfo> fieldInfoList) {
        for (FieldInfo fieldInfo : fieldInfoList) {
            if (fieldInfo.getNumber().contains("!")) {
                // The number has the form alias!splitType; index 1 is the part after the first
                // "!".
                String[] dateSplit = fieldInfo.getNumber().split("!");
                SplitDateTypeEnum splitDateType = SplitDateTypeEnum.getEnum(dateSplit[1]);

                // Quarter, month and day splits are the ones isDateSplitDate leaves out; they are
                // kept in the list and retyped as string combo fields.
                switch (splitDateType) {
                    case SN_QUARTER:
                    case FN_QUARTER:
                    case SN_MONTH:
                    case FN_MONTH:
                    case SN_DAY:
                    case FN_DAY:
                        fieldInfo.setValueType(DataTypeEnum.STRING.getDataTypeKey());
                        fieldInfo.setControlType(FieldControlType.COMBO.getValue());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 获取过滤字段列表
     * @param queryFieldBoList 分析对象下查询字段表
     * @return 过滤字段信息列表
     */
    private List<FieldDataStoreInfo> getFilterFieldList(List<QueryFieldBo> queryFieldBoList) {
        long reportId = reportDy.getLong("id");
        // Filter settings for this report are read from the "hrptmc_filter" entity.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrptmc_filter");
        DynamicObject[] results = serviceHelper.queryOriginalArray(
                "anobjfield,splitdate.number,begindate,enddate,groupfield,ismust",
                new QFilter[]{new QFilter("rptmanage", "in", reportId)});

        long anObjId = reportDy.getLong("anobjid.id");

        // Group fields back the filter rows whose anobjfield is 0.
        List<AnObjGroupField> groupFields = AnObjGroupFieldService.getInstance().getGroupFields(anObjId, Lists.newArrayList());

        // Keyed by query field id, because filter rows store field ids, not aliases.
        Map<String, QueryFieldBo> queryFieldBoMap = queryFieldBoList.stream().collect(Collectors.toMap(QueryFieldCommonBo::getId, qf -> qf));
        Map<String, AnObjGroupField> groupFieldMap = groupFields.stream().collect(Collectors.toMap(AnObjGroupField::getId, qf -> qf));

        List<FieldDataStoreInfo> fieldInfoList = Lists.newArrayListWithExpectedSize(results.length);

        // Must-input is keyed by anobjfield id, so a companion date field whose id matches a
        // mandatory filter's field is also marked mandatory.
        Set<Long> mustInputSet = Arrays.stream(results).filter(dy -> dy.getBoolean("ismust")).map(dy -> dy.getLong("anobjfield")).collect(Collectors.toSet());

        for (DynamicObject result : results) {
            long fieldId = result.getLong("anobjfield");
            String number = result.getString("splitdate.number");
            long beginDateId = result.getLong("begindate");
            long endDateId = result.getLong("enddate");
            long groupFieldId = result.getLong("groupfield");

            // The other end of a date range is added as its own field: the begin date if it is set
            // and differs from the filter field, otherwise the end date under the same rule. For
            // example, field 10, begin 10 and end 12 give 12; field 10, begin 11 and end 12 give
            // 11 only.
            long otherFieldId = 0L;
            if (beginDateId != 0L && beginDateId != fieldId) {
                otherFieldId = beginDateId;
            } else if (endDateId != 0L && endDateId != fieldId) {
                otherFieldId = endDateId;
            }

            if (otherFieldId != 0L) {
                // Ids are stored as strings in the map, hence the concatenation.
                QueryFieldBo queryFieldBo = queryFieldBoMap.get(otherFieldId + "");
                FieldDataStoreInfo fieldInfo = queryField2FieldInfo(queryFieldBo);
                fieldInfoList.add(fieldInfo);
            }

            FieldDataStoreInfo fieldInfo;
            QueryFieldBo queryFieldBo;
            if (fieldId != 0L) {
                queryFieldBo = queryFieldBoMap.get(fieldId + "");
            } else {
                // With no field id, the filter is on a group field, and that group field's
                // underlying analysis-object field is used.
                AnObjGroupField anObjGroupField = groupFieldMap.get(groupFieldId + "");
                queryFieldBo = anObjGroupField.getAnObjField();
            }
            // A split-date number produces a split field numbered alias!number instead of the
            // plain field.
            if (!HRStringUtils.isEmpty(number)) {
                fieldInfo = queryFieldBo2SplitData(queryFieldBo, number);
            } else {
                fieldInfo = queryField2FieldInfo(queryFieldBo);
            }
            fieldInfoList.add(fieldInfo);
        }

        // Copies are passed, so fields added or removed inside do not change the returned list,
        // while in-place retyping of shared FieldInfo objects still applies.
        handleDateSplitDate(new ArrayList<>(fieldInfoList), queryFieldBoList);

        handleDateSplitCombo(new ArrayList<>(fieldInfoList));

        //是否必录
        for (FieldDataStoreInfo fieldInfo : fieldInfoList) {
            // fieldId must be a numeric string here, or Long.parseLong throws
            // NumberFormatException.
            fieldInfo.setMustInput(mustInputSet.contains(Long.parseLong(fieldInfo.getFieldId())));
            // The sort sequence groups filters by parameter type, as computed in getSortSeq.
            fieldInfo.setSortSeq(getSortSeq(queryFieldBoMap.get(fieldInfo.getFieldId())));
        }
        return fieldInfoList;
    }

    /**
     * 获取下钻字段集合
     * @param rowFieldNumSet        行字段Number集合
     * @param queryFieldBoList      分析对象查询字段集合
     * @param anCalculateFieldBoList 分析对象下计算字段集合
     * @return 下钻字段集合
     */
    private List<FieldInfo> getDrillFieldList(Set<String> rowFieldNumSet, List<QueryFieldBo> queryFieldBoList,
                                              List<CalculateFieldBo> anCalculateFieldBoList) {

        List<FieldInfo> fieldInfoList = Lists.newArrayListWithExpectedSize(queryFieldBoList.size());

        Set<String> drillingNumSet = Sets.newHashSetWithExpectedSize(rowFieldNumSet.size());

        String url = reportDy.getString("drillingdrl");

        if (!HRStringUtils.isEmpty(url)) {
            // The drilling JSON maps a row field number to a comma-separated string. For each row
            // number present, every element after the first is a drill target, so "x,a,b" adds "a"
            // and "b".
            Map<String, String> drillingDrl = SerializationUtils.fromJsonString(url, Map.class);

            for (String rowFieldNum : rowFieldNumSet) {
                String drillField = drillingDrl.get(rowFieldNum);
                if (!HRStringUtils.isEmpty(drillField)) {
                    String[] split = drillField.split(",");
                    drillingNumSet.addAll(Arrays.asList(split).subList(1, split.length));
                }
            }

        }

        // Targets already used as rows are not repeated as drill fields.
        drillingNumSet.removeIf(rowFieldNumSet::contains);

        Map<String, QueryFieldBo> queryFieldBoMap = queryFieldBoList.stream()
                .collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, qf -> qf));

        // Keyed by field number; duplicate numbers make toMap throw IllegalStateException.
        Map<String, CalculateFieldBo> calculateFieldBoMap = anCalculateFieldBoList.stream()
                .collect(Collectors.toMap(CalculateFieldBo::getFieldNumber, ac -> ac));

        for (String drillingNum : drillingNumSet) {
            QueryFieldBo queryFieldBo = queryFieldBoMap.get(drillingNum);
            // Query fields take precedence over calculated fields; a number found in neither map
            // is dropped silently.
            if (queryFieldBo == null) {
                CalculateFieldBo calculateFieldBo = calculateFieldBoMap.get(drillingNum);
                if (calculateFieldBo != null) {
                    // A calculated field is built by hand: number, alias and path are all set to
                    // its field number, and source "1" is set, which getField relies on to collect
                    // it.
                    FieldInfo fieldInfo = new FieldInfo();
                    fieldInfo.setFieldId(calculateFieldBo.getId());
                    fieldInfo.setNumber(calculateFieldBo.getFieldNumber());
                    fieldInfo.setNumberAlias(calculateFieldBo.getFieldNumber());
                    fieldInfo.setFieldPath(calculateFieldBo.getFieldNumber());
                    fieldInfo.setDisplayName(calculateFieldBo.getFieldName());
                    fieldInfo.setName(fieldInfo.getDisplayName());
                    fieldInfo.setValueType(calculateFieldBo.getValueType());
                    fieldInfo.setControlType(calculateFieldBo.getControlType());
                    fieldInfo.setFieldSrc("1");
                    ReportDataStoreServiceHelper.setType(fieldInfo);
                    fieldInfoList.add(fieldInfo);
                }
                continue;
            }
            fieldInfoList.add(queryField2FieldInfo(queryFieldBo));
        }

        return fieldInfoList;
    }


    /**
     * 获取关联字段集合
     * @param queryFieldBoList       分析对象查询字段集合
     * @param calFieldSet            行列计算字段Number集合
     * @param anCalculateFieldBoList 分析对象下计算字段集合
     * @param summary                行列汇总计算字段Number集合
     * @return 关联字段集合
     */
    private List<FieldInfo> getRelFieldInfoList(List<QueryFieldBo> queryFieldBoList, Set<String> calFieldSet,
                                                List<CalculateFieldBo> anCalculateFieldBoList, Set<String> summary) {

        long anObjId = reportDy.getLong("anobjid.id");
        long reportId = reportDy.getLong("id");

        // Report-level calculated fields are loaded first and the analysis-object ones appended,
        // so both kinds can be resolved as references.
        List<CalculateFieldBo> calculateFieldBoList = CalculateFieldService.getInstance().loadCalFieldsByReportIdForBo(anObjId,
                reportId, Collections.emptyList());

        calculateFieldBoList.addAll(anCalculateFieldBoList);
        Set<String> relFieldSet = Sets.newHashSetWithExpectedSize(calculateFieldBoList.size());

        for (CalculateFieldBo calculateFieldBo : calculateFieldBoList) {
            // Only calculated fields in use, whether in rows, columns, legends or drills, and with
            // method "summary" are expanded; other calculations are left alone.
            if (calFieldSet.contains(calculateFieldBo.getFieldNumber())) {
                if ("summary".equals(calculateFieldBo.getCalMethod())) {
                    // Recording the summary number lets getField drop it from the row/column and
                    // drill lists afterwards.
                    summary.add(calculateFieldBo.getFieldNumber());
                    addCalFieldBySummary(calculateFieldBo, relFieldSet);
                }
            }
        }

        return buildFieldInfoList(relFieldSet, queryFieldBoList, anObjId, calculateFieldBoList);
    }

    private List<FieldInfo> getSortFieldInfoList(List<FieldInfo> fieldInfoList, List<QueryFieldBo> queryFieldBoList) {
        Map<String, QueryFieldBo> queryFieldBoMap = queryFieldBoList.stream()
                .collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, qf -> qf));

        List<FieldInfo> sortFieldInfoList = Lists.newArrayListWithExpectedSize(fieldInfoList.size());
        for (FieldInfo fieldInfo : fieldInfoList) {

            // Sort mode FIELD sorts by another field named in the sort info; that field is added
            // if it is a known query field and dropped otherwise.
            if (SortEnum.FIELD.getValue().equals(fieldInfo.getSort())) {
                FieldSortInfo fieldSortInfo = fieldInfo.getFieldSortInfo();
                String number = fieldSortInfo.getNumber();
                QueryFieldBo queryFieldBo = queryFieldBoMap.get(number);
                if (queryFieldBo != null) {
                    sortFieldInfoList.add(queryField2FieldInfo(queryFieldBo));
                }
            } else if (SortEnum.CUSTOM.getValue().equals(fieldInfo.getSort())) {
                // CUSTOM order is carried by a synthetic integer field whose number, alias and
                // path get a fixed suffix, so it stays distinct from the original field's name.
                FieldInfo sortFieldInfo = new FieldInfo();
                sortFieldInfo.setRowFieldId(fieldInfo.getRowFieldId());
                sortFieldInfo.setNumber(fieldInfo.getNumber() + "\u03b9index");
                sortFieldInfo.setNumberAlias(fieldInfo.getNumberAlias() + "\u03b9index");
                sortFieldInfo.setFieldPath(fieldInfo.getFieldPath() + "\u03b9index");
                sortFieldInfo.setDisplayName(fieldInfo.getDisplayName());
                sortFieldInfo.setName(sortFieldInfo.getDisplayName());
                sortFieldInfo.setValueType(DataTypeEnum.INTEGER.getDataTypeKey());
                sortFieldInfo.setComplexType(FieldComplexType.NORMAL.getValue());
                sortFieldInfo.setControlType(FieldControlType.INTEGER.getValue());
                ReportDataStoreServiceHelper.setType(sortFieldInfo);
                sortFieldInfoList.add(sortFieldInfo);
            } else if (SortEnum.ASC.getValue().equals(fieldInfo.getSort()) || SortEnum.DESC.getValue().equals(fieldInfo.getSort())) {
                sortFieldInfoList.add(fieldInfo);
            }
        }
        Set<String> numberAliasSet = Sets.newHashSetWithExpectedSize(sortFieldInfoList.size());
        // Set.add returns false on a repeat, so only the first field for each numberAlias
        // survives.
        sortFieldInfoList.removeIf(next -> !numberAliasSet.add(next.getNumberAlias()));
        // Runs on the sort list itself, so split fields can still be removed, or their base fields
        // added, after deduplication.
        handleDateSplitDate(sortFieldInfoList, queryFieldBoList);
        handleDateSplitCombo(sortFieldInfoList);
        return sortFieldInfoList;
    }

    /**
     * 获取过滤扩展字段列表
     */
    private List<FieldDataStoreInfo> getFilterExtFieldInfoList() {
        long reportId = reportDy.getLong("id");
        // Quick-filter extension fields are stored in "hrptmc_filterextfield" by field number.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrptmc_filterextfield");
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("report", "=", reportId)});

        // The set drops repeated numbers, so each extension field appears at most once.
        Set<String> numSet = Sets.newHashSetWithExpectedSize(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            numSet.add(dynamicObject.getString("number"));
        }

        Set<String> mustInputSet = Arrays.stream(dynamicObjects).filter(dy -> dy.getBoolean("ismust"))
                .map(dy -> dy.getString("number")).collect(Collectors.toSet());

        // 获取实体字段
        FieldDefineService fieldDefineService = new FieldDefineService();

        // Each join entity is cast to the common type that FieldDefineService accepts.
        List<JoinEntityCommonBo> joinEntityCommonBoList = joinEntityBos.stream()
                .map(je -> (JoinEntityCommonBo) je)
                .collect(Collectors.toList());

        List<FieldTreeNode> entityAllFields = fieldDefineService.getEntityAllFields(joinEntityCommonBoList,
                Lists.newArrayList());

        Map<String, QueryFieldBo> queryFieldBoMap = Maps.newHashMapWithExpectedSize(numSet.size());

        // Flattens the field tree into an alias-keyed map; numbers not found in it are skipped
        // below.
        convertToBO(queryFieldBoMap, entityAllFields);

        List<FieldDataStoreInfo> fieldInfoList = Lists.newArrayListWithExpectedSize(numSet.size());
        for (String num : numSet) {
            QueryFieldBo queryFieldBo = queryFieldBoMap.get(num);
            if (queryFieldBo != null) {
                // The control type is assigned through AnalyseObjectUtil before the conversion,
                // and the sort sequence then reads it.
                AnalyseObjectUtil.setFieldControlType(Lists.newArrayList(queryFieldBo));
                FieldDataStoreInfo fieldDataStoreInfo = queryField2FieldInfo(queryFieldBo);
                fieldDataStoreInfo.setMustInput(mustInputSet.contains(queryFieldBo.getFieldAlias()));
                //排序顺序
                fieldDataStoreInfo.setSortSeq(getSortSeq(queryFieldBo));
                fieldInfoList.add(fieldDataStoreInfo);
            }
        }

        return fieldInfoList;
    }

    /**
     * Expands fields recursively. A summary field adds its referenced entity and group fields and
     * expands its referenced calculated fields; a non-summary field adds only its own number.
     * Example: summary S on entity "a", group "g", plain calculation "C" and summary "T" on "b"
     * yields {a, g, C, b}.
     */
    private void addCalFieldBySummary(CalculateFieldBo calculateFieldBo, Set<String> refFieldSet) {

        if ("summary".equals(calculateFieldBo.getCalMethod())) {
            // The referenced lists are passed to addAll directly, so they must be non-null.
            List<String> refEntityFields = calculateFieldBo.getRefEntityFields();
            List<String> refGroupFields = calculateFieldBo.getRefGroupFields();
            refFieldSet.addAll(refEntityFields);
            refFieldSet.addAll(refGroupFields);
            List<CalculateFieldBo> refCalculateFields = calculateFieldBo.getRefCalculateFields();
            for (CalculateFieldBo refCalculateField : refCalculateFields) {
                addCalFieldBySummary(refCalculateField, refFieldSet);
            }
        } else {
            refFieldSet.add(calculateFieldBo.getFieldNumber());
        }

    }

    private List<FieldInfo> buildFieldInfoList(Set<String> refFieldSet, List<QueryFieldBo> queryFieldBoList,
                                               long anObjId, List<CalculateFieldBo> calculateFieldBoList) {
        List<FieldInfo> fieldInfoList = Lists.newArrayListWithExpectedSize(refFieldSet.size());
        // An empty set skips every lookup and returns an empty list.
        if (!refFieldSet.isEmpty()) {
            AnObjGroupFieldService instance = AnObjGroupFieldService.getInstance();
            List<AnObjGroupField> groupFields = instance.getGroupFields(anObjId, Collections.emptyList());
            // Group fields are keyed by number here, unlike getFilterFieldList, which keys them by
            // id.
            Map<String, AnObjGroupField> groupFieldMap = groupFields.stream().collect(Collectors.toMap(AnObjGroupField::getNumber, ag -> ag));

            Map<String, QueryFieldBo> queryFieldMap = queryFieldBoList.stream().collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, ag -> ag));

            Map<String, CalculateFieldBo> calculateFieldBoMap = calculateFieldBoList.stream().collect(Collectors.toMap(CalculateFieldBo::getFieldNumber, cf -> cf));

            List<PivotIndexFieldBo> analysePivotIndexes = AnalyseObjectService.getInstance().getAnalysePivotIndexes(anObjId, queryFieldBoList, calculateFieldBoList,
                    true);

            Map<String, PivotIndexFieldBo> pivotIndexFieldBoMap = analysePivotIndexes.stream().collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, cf -> cf));

            for (String refField : refFieldSet) {
                FieldInfo fieldInfo = new FieldInfo();
                fieldInfo.setNumber(refField);
                fieldInfo.setNumberAlias(refField);

                AnObjGroupField anObjGroupField = groupFieldMap.get(refField);
                QueryFieldBo queryFieldBo = queryFieldMap.get(refField);
                CalculateFieldBo calculateFieldBo = calculateFieldBoMap.get(refField);
                PivotIndexFieldBo pivotIndexFieldBo = pivotIndexFieldBoMap.get(refField);

                // Sources are checked in a fixed order: group field, query field, calculated
                // field, pivot index. A number present in several takes the first; a number
                // present in none keeps only its number and alias, with no name or type.
                if (anObjGroupField != null) {
                    QueryFieldBo anObjField = anObjGroupField.getAnObjField();
                    fieldInfo.setValueType(anObjField.getValueType());
                    fieldInfo.setControlType(anObjField.getControlType());
                    fieldInfo.setDisplayName(anObjField.getFieldName());
                    fieldInfo.setFieldPath(anObjField.getFieldPath());
                } else if (queryFieldBo != null) {
                    fieldInfo.setValueType(queryFieldBo.getValueType());
                    fieldInfo.setControlType(queryFieldBo.getControlType());
                    fieldInfo.setDisplayName(queryFieldBo.getFieldName());
                    fieldInfo.setFieldPath(queryFieldBo.getFieldPath());
                } else if (calculateFieldBo != null) {
                    fieldInfo.setValueType(calculateFieldBo.getValueType());
                    String controlType =
                            calculateFieldBo.getControlType();
                    // A calculated field may lack a control type, so one is derived from its value
                    // type.
                    if (HRStringUtils.isEmpty(controlType)) {
                        controlType = ReportDataStoreServiceHelper.getDefaultControlType(fieldInfo.getValueType());
                    }
                    fieldInfo.setControlType(controlType);
                    fieldInfo.setDisplayName(calculateFieldBo.getFieldName());
                    fieldInfo.setFieldSrc("1");
                    fieldInfo.setFieldPath(calculateFieldBo.getFieldNumber());
                } else if (pivotIndexFieldBo != null) {
                    fieldInfo.setValueType(pivotIndexFieldBo.getValueType());
                    fieldInfo.setControlType(pivotIndexFieldBo.getControlType());
                    fieldInfo.setDisplayName(pivotIndexFieldBo.getFieldName());
                    fieldInfo.setFieldPath(pivotIndexFieldBo.getFieldPath());
                    // Only this branch sets the pivot index flag.
                    fieldInfo.setPivotIndex(true);
                }

                fieldInfo.setName(fieldInfo.getDisplayName());
                ReportDataStoreServiceHelper.setType(fieldInfo);

                fieldInfoList.add(fieldInfo);
            }
        }
        return fieldInfoList;
    }

    /**
     * Builds a split-date field from a base query field. For example, alias "hd" with number X
     * gives number and alias "hd!X", path "<path>!X", and a display name made of the split type's
     * name followed by the field name in full-width parentheses.
     */
    private static FieldDataStoreInfo queryFieldBo2SplitData(QueryFieldBo queryFieldBo, String number) {
        FieldDataStoreInfo fieldInfo = new FieldDataStoreInfo();
        SplitDateTypeEnum splitDateTypeEnum = SplitDateTypeEnum.getEnum(number);
        fieldInfo.setDisplayName(new LocaleString(splitDateTypeEnum.getName() + "（" + queryFieldBo.getFieldName() + "）"));
        fieldInfo.setName(fieldInfo.getDisplayName());
        fieldInfo.setNumber(queryFieldBo.getFieldAlias() + "!" + number);
        fieldInfo.setNumberAlias(fieldInfo.getNumber());
        fieldInfo.setFieldPath(queryFieldBo.getFieldPath() + "!" + number);
        fieldInfo.setValueType(queryFieldBo.getValueType());
        fieldInfo.setControlType(queryFieldBo.getControlType());
        fieldInfo.setFieldId(queryFieldBo.getId());
        fieldInfo.setEntityNumber(queryFieldBo.getEntityNumber());
        fieldInfo.setComplexType(queryFieldBo.getComplexType());
        fieldInfo.setBaseDataNum(queryFieldBo.getBaseDataNum());
        fieldInfo.setFieldSrc("0");
        ReportDataStoreServiceHelper.setType(fieldInfo);
        return fieldInfo;
    }

    /**
     * Returns plain fields in the query field list's order, one for each query field whose id is
     * in the set.
     */
    private List<FieldInfo> getFieldInfoByFieldIds(Set<String> fieldIdSet, List<QueryFieldBo> anoFieldList) {
        return anoFieldList.stream().filter(af -> fieldIdSet.contains(af.getId()))
                .map(ReportDataStoreFieldService::queryField2FieldInfo).collect(Collectors.toList());
    }

    /**
     * 判断字段是否是日期类型的拆分时间
     * @param fieldInfo 字段
     * @return true 日期类型的拆分时间
     */
    private boolean isDateSplitDate(FieldInfo fieldInfo) {
        boolean isDateSplitDate = false;

        // Returns true only for numbers containing "!" whose split type is not quarter, month or
        // day; a number without "!" is never a date-type split.
        if (fieldInfo.getNumber().contains("!")) {
            String[] dateSplit = fieldInfo.getNumber().split("!");
            SplitDateTypeEnum splitDateType = SplitDateTypeEnum.getEnum(dateSplit[1]);

            switch (splitDateType) {
                case SN_QUARTER:
                case FN_QUARTER:
                case SN_MONTH:
                case FN_MONTH:
                case SN_DAY:
                case FN_DAY:
                    break;
                default:
                    isDateSplitDate = true;
            }
        }
        return isDateSplitDate;
    }

    private static void convertToBO(Map<String, QueryFieldBo> queryFieldBoMap,
                                    List<FieldTreeNode> fieldTreeNodeList) {

        // Depth-first walk: a node can be both a field and a parent, and its children are always
        // visited. A later node with the same alias overwrites the earlier one in the map.
        for (FieldTreeNode fieldTreeNode : fieldTreeNodeList) {
            if (fieldTreeNode.getField()) {
                QueryFieldBo queryFieldBo = new QueryFieldBo();
                queryFieldBo.setFieldAlias(fieldTreeNode.getFieldAlias());
                queryFieldBo.setComplexType(fieldTreeNode.getComplexType());
                queryFieldBo.setEntityNumber(fieldTreeNode.getEntityNumber());
                queryFieldBo.setFieldPath(fieldTreeNode.getFieldPath());
                queryFieldBo.setFieldName(fieldTreeNode.getName());
                queryFieldBo.setValueType(fieldTreeNode.getValueType());
                queryFieldBo.setControlType(fieldTreeNode.getControlType());
                queryFieldBo.setEntityName(fieldTreeNode.getEntityName());
                queryFieldBo.setBaseDataNum(fieldTreeNode.getBaseDataNum());

                queryFieldBoMap.put(queryFieldBo.getFieldAlias(), queryFieldBo);
            }
            if (!CollectionUtils.isEmpty(fieldTreeNode.getChildren())) {
                convertToBO(queryFieldBoMap, fieldTreeNode.getChildren());
            }
        }
    }

    /**
     * Plain conversion; unlike queryFieldBo2SplitData, fieldSrc is not set here.
     */
    private static FieldDataStoreInfo queryField2FieldInfo(QueryFieldBo queryFieldBo) {
        FieldDataStoreInfo fieldInfo = new FieldDataStoreInfo();
        fieldInfo.setFieldId(queryFieldBo.getId());
        fieldInfo.setNumber(queryFieldBo.getFieldAlias());
        fieldInfo.setNumberAlias(fieldInfo.getNumber());
        fieldInfo.setFieldPath(queryFieldBo.getFieldPath());
        fieldInfo.setBaseDataNum(queryFieldBo.getBaseDataNum());
        fieldInfo.setDisplayName(queryFieldBo.getFieldName());
        fieldInfo.setName(fieldInfo.getDisplayName());
        fieldInfo.setValueType(queryFieldBo.getValueType());
        fieldInfo.setComplexType(queryFieldBo.getComplexType());
        fieldInfo.setControlType(queryFieldBo.getControlType());
        fieldInfo.setEntityNumber(queryFieldBo.getEntityNumber());
        ReportDataStoreServiceHelper.setType(fieldInfo);
        return fieldInfo;
    }

    private static boolean isBaseData(QueryFieldBo queryFieldBo) {
        // A base data, admin org or historical base data field shown through its ".name" or
        // ".number" path counts as base data, even when its control maps to another parameter
        // type.
        return (queryFieldBo.getFieldPath().endsWith(".name") || queryFieldBo.getFieldPath().endsWith(".number"))
                && (FieldComplexType.BASE_DATA.getValue().equals(queryFieldBo.getComplexType())
                || FieldComplexType.ADMIN_ORG.getValue().equals(queryFieldBo.getComplexType())
                || FieldComplexType.HIS_BASE_DATA.getValue().equals(queryFieldBo.getComplexType()));
    }

    private static int getSortSeq(QueryFieldBo queryFieldBo) {
        ParamTypeEnum paramTypeEnum = ControlType2ParamType.controlType2ParamType(
                FieldControlType.getFieldControlTypeByValue(queryFieldBo.getControlType()),
                FieldComplexType.getEnum(queryFieldBo.getComplexType()));

        // Order: base data 1, date 2, text 3, number 4, enum 5, boolean 6, anything else 0. The
        // base data check comes first, so a ".name" path on a base data field gets 1 even if its
        // control maps to text.
        if (paramTypeEnum == ParamTypeEnum.BASEDATA || isBaseData(queryFieldBo)) {
            return 1;
        } else if (paramTypeEnum == ParamTypeEnum.DATE) {
            return 2;
        } else if (paramTypeEnum == ParamTypeEnum.TEXT) {
            return 3;
        } else if (paramTypeEnum == ParamTypeEnum.NUMBER) {
            return 4;
        } else if (paramTypeEnum == ParamTypeEnum.ENUM) {
            return 5;
        } else if (paramTypeEnum == ParamTypeEnum.BOOLEAN) {
            return 6;
        } else {
            return 0;
        }
    }

    private static ReportField fieldInfo2ReportField(FieldInfo fieldInfo) {
        ReportField reportField = new ReportField();
        // rowFieldId is parsed only when present, and must then be numeric; the unique key is
        // taken from numberAlias.
        if (fieldInfo.getRowFieldId() != null) {
            reportField.setFieldId(Long.parseLong(fieldInfo.getRowFieldId()));
        }
        reportField.setFieldAlias(fieldInfo.getNumber());
        reportField.setFieldType(fieldInfo.getValueType());
        reportField.setUniqueKey(fieldInfo.getNumberAlias());
        reportField.setSortord(fieldInfo.getSort());
        reportField.setCustomSort(fieldInfo.getCustomSort());
        reportField.setFieldSort(fieldInfo.getFieldSortInfo());
        return reportField;
    }

    /**
     * 获取去重字段列表集合
     */
    private List<List<FieldInfo>> getDistinctList(DynamicObject[] workRpts, DynamicObject[] rptCfgDys) {
        List<List<FieldInfo>> distinctList = new ArrayList<>(10);
        // Maps each work report id to its type from the configs; duplicate work report ids make
        // toMap throw IllegalStateException.
        Map<Long, String> workRptTypeMap = Arrays.stream(rptCfgDys)
                .collect(Collectors.toMap(dy -> dy.getDynamicObject("workrpt").getLong("id"), dy -> dy.getString("type")));

        for (DynamicObject workRpt : workRpts) {
            Long id = workRpt.getLong("id");
            String type = workRptTypeMap.get(id);
            String rowStr = workRpt.getString("row");
            if (StringUtils.isNotEmpty(rowStr)) {
                List<RowFieldInfo> rows = SerializationUtils.fromJsonStringToList(rowStr, RowFieldInfo.class);

                // Types "0" and "1" add one list per row group merged with type "2", namely that
                // group's _getAllGns list. Types "2", "3" and "4" add a single list of every row's
                // getGroupName field. Any other or missing type adds nothing.
                if ("0".equals(type) || "1".equals(type)) {
                    for (RowFieldInfo rowFieldInfo : rows) {
                        if ("2".equals(rowFieldInfo.getMergeType())) {
                            distinctList.add(rowFieldInfo._getAllGns());
                        }
                    }
                } else if ("2".equals(type) || "3".equals(type) || "4".equals(type)) {
                    distinctList.add(rows.stream().map(RowFieldInfo::getGroupName).collect(Collectors.toList()));
                }
            }
        }
        return distinctList;
    }
}
