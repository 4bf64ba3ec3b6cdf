/*
 * Builds the report calculation input from a report layout, runs the calculation and wraps the
 * resulting rows. queryData first has buildCalculateInfo fill a ReportCalculateInfo with the
 * analysis object id, filters and settings. The row fields and the column fields each go through
 * their own FieldConverter, which turns layout fields into report fields and appends the fields
 * that formulas refer to. Unless the query fills the data store, the extract converter then gets
 * the info. RepCalculateService is built from it, and its DataSet is turned into CalResult rows
 * with the row meta kept beside them.
 */
package kd.hr.hrptmc.formplugin.web.repdesign.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.anobj.AnObjGroupFieldService;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.business.calfield.CalculateFieldService;
import kd.hr.hrptmc.business.datastore.metadata.util.RptDataExtractQueryConverter;
import kd.hr.hrptmc.business.repcalculate.RepCalculateService;
import kd.hr.hrptmc.business.repcalculate.model.CalResult;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repcalculate.model.ReportResult;
import kd.hr.hrptmc.business.repdesign.field.AggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.EntityPrimitiveIndexField;
import kd.hr.hrptmc.business.repdesign.field.EntityPropField;
import kd.hr.hrptmc.business.repdesign.field.LatitudeField;
import kd.hr.hrptmc.business.repdesign.field.NonAggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.AnObjDetailInfo;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportManageConfigInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportQueryParamInfo;
import kd.hr.hrptmc.business.repdesign.info.RowFieldInfo;
import kd.hr.hrptmc.common.model.anobj.AnObjGroupField;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;
import kd.hr.hrptmc.common.model.calfield.CalculateFieldBo;

/**
 * Queries report data for a report layout (ReportQueryParamInfo): turns the current work report's
 * fields into report fields, runs the report calculation and returns the rows. Called by
 * reflection from the open query service and the data-extract query.
 */
public class ReportQueryUtil {

    private static final Log LOGGER = LogFactory.getLog(ReportQueryUtil.class);

    /**
     * 报表类型：0 汇总表，1 明细表
     */
    private static final String REPORT_TYPE_SUMMARY = "0";

    /**
     * Only these two type codes are passed in, one by each public entry point; buildCalculateInfo
     * treats any code but "0" as not summary.
     */
    private static final String REPORT_TYPE_DETAIL = "1";

    /**
     * 字段来源：0 查询字段，1 计算字段，2 预置指标
     */
    private static final String FIELD_SRC_CALCULATE = "1";

    /**
     * 字段类型：2 指标
     */
    private static final String FIELD_TYPE_INDEX = "2";

    /**
     * 计算方式：summary 为汇总后计算（非聚合指标）
     */
    private static final String CAL_METHOD_SUMMARY = "summary";

    /**
     * Used whenever a layout field or a formula has no algorithm, and for every index field added
     * as a depend field.
     */
    private static final String DEFAULT_ALGORITHM = "sum";

    /**
     * 维度数量字段的编码前缀（见 CalculateFieldService.getDimCountFieldAlias）
     */
    private static final String DIM_COUNT_PREFIX = "RPTDIMCOUNT_";

    private ReportQueryUtil() {
    }

    /**
     * 查询明细表数据
     */
    public static ReportResult queryData4Detail(ReportQueryParamInfo queryParamInfo) {
        // The detail and summary entry points differ only in the report type code they pass on.
        return queryData(queryParamInfo, REPORT_TYPE_DETAIL);
    }

    /**
     * 查询汇总表数据
     */
    public static ReportResult queryData4Summary(ReportQueryParamInfo queryParamInfo) {
        return queryData(queryParamInfo, REPORT_TYPE_SUMMARY);
    }

    private static ReportResult queryData(ReportQueryParamInfo queryParamInfo, String reportType) {
        // The calculate info is built in full before the extract converter and the calculation
        // service see it, so both work on the finished field lists and filters.
        ReportCalculateInfo calculateInfo = buildCalculateInfo(queryParamInfo, reportType);
        // A data-store query reads the sources to fill the store; every other query reads the
        // extracted data when the report or analysis object has it.
        if (!queryParamInfo.isDataStore()) {
            // Only non-store queries go through the converter; it is given the same calculate info
            // object that the calculation service is built from below.
            RptDataExtractQueryConverter.getInstance().convertReportQueryParam(calculateInfo);
        }
        int start = queryParamInfo.getStart();
        int limit = queryParamInfo.getLimit();
        // no limit: every row
        if (limit <= 0) {
            // A non-positive limit clears both values, so the start is dropped as well: start 20
            // with limit 0 becomes start -1 and limit -1.
            start = -1;
            limit = -1;
        }
        RepCalculateService calculateService = new RepCalculateService(calculateInfo);
        // The row meta is read from this DataSet before the results are built from it, and the two
        // are returned together.
        DataSet dataSet = calculateService.calculate(start, limit);
        RowMeta rowMeta = dataSet.getRowMeta();
        // The admin org summary info and the page id go to the result builder along with the data
        // set, as they were set on the calculate info.
        List<CalResult> calResults = CalResult.buildResult(calculateInfo.getAdminOrgSummaryInfo(),
                calculateInfo.getPageId(), dataSet);
        LOGGER.info("ReportQueryUtil queryData reportType:{}, start:{}, limit:{}, rows:{}",
                reportType, start, limit, calResults.size());
        return new ReportResult(rowMeta, calResults);
    }

    /**
     * Copies the query settings over unchanged, then converts the layout's row fields and column
     * fields into report fields.
     */
    private static ReportCalculateInfo buildCalculateInfo(ReportQueryParamInfo queryParamInfo, String reportType) {
        ReportManageConfigInfo configInfo = queryParamInfo.getReportManageConfigInfo();
        // Checked up front because the analysis object's id and its query, calculated and group
        // fields drive everything below.
        if (configInfo == null || configInfo.getAssignObj() == null || configInfo.getAssignObj().getAnObj() == null) {
            throw new KDBizException("report query param has no analyse object.");
        }
        AnObjDetailInfo anObjDetail = configInfo.getAssignObj();
        ReportCalculateInfo calculateInfo = new ReportCalculateInfo();
        calculateInfo.setAnObjRelId(Long.valueOf(anObjDetail.getAnObj().getId()));
        Long reportId = configInfo.getId();
        // A null or zero report id leaves the report id unset on the calculate info.
        if (reportId != null && reportId != 0L) {
            calculateInfo.setReportId(reportId);
        }
        calculateInfo.setReportType(reportType);
        calculateInfo.setPageId(queryParamInfo.getPageId());
        calculateInfo.setChartType(queryParamInfo.getChartType());
        calculateInfo.setTransferField(queryParamInfo.isTransferField());
        calculateInfo.setAlgoXDetailOptimize(queryParamInfo.getAlgoXDetailOptimize());
        calculateInfo.setRouteByBigData(queryParamInfo.getRouteByBigData());
        // Both filter lists are fresh lists with null entries dropped, so adding filters to them
        // later leaves the query param's lists untouched.
        calculateInfo.setqFilterList(copyFilters(queryParamInfo.getWhereQFilter()));
        calculateInfo.setJoinQFilterList(copyFilters(queryParamInfo.getOnQFilter()));
        calculateInfo.setAdminOrgSummaryInfo(queryParamInfo.getAdminOrgSummaryInfo());

        // The summary flag only decides how referenced index fields are read as depend fields.
        boolean summary = REPORT_TYPE_SUMMARY.equals(reportType);
        FieldConverter converter = new FieldConverter(anObjDetail, summary);
        List<FieldInfo> rowFields = new ArrayList<>(16);
        // The groups of each row are flattened into one list in layout order, and this order sets
        // the field sequence numbers.
        for (RowFieldInfo rowFieldInfo : configInfo.getRows()) {
            for (FieldInfo fieldInfo : rowFieldInfo._getAllGns()) {
                if (fieldInfo != null) {
                    rowFields.add(fieldInfo);
                }
            }
        }
        calculateInfo.setRowFieldList(converter.convert(rowFields));
        List<FieldInfo> columnFields = configInfo.getColumns();
        if (columnFields != null && !columnFields.isEmpty()) {
            // Columns get a converter of their own, so its seen-alias set and depend fields are
            // separate. A field that formulas in both rows and columns refer to is added as a
            // depend field in each list.
            calculateInfo.setColumnFieldList(new FieldConverter(anObjDetail, summary).convert(columnFields));
        }
        return calculateInfo;
    }

    /**
     * Always returns a new, changeable list, empty for a null input.
     */
    private static List<QFilter> copyFilters(List<QFilter> filters) {
        List<QFilter> copy = new ArrayList<>(10);
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    copy.add(filter);
                }
            }
        }
        return copy;
    }

    /**
     * Turns layout fields into report fields. Query fields become dimensions (LatitudeField) or,
     * for index fields, aggregated entity fields; calculated and group fields become formulas.
     * The fields a formula refers to are added after the layout's own fields as depend fields,
     * unless the layout already has them.
     */
    private static class FieldConverter {

        /**
         * True only for summary reports.
         */
        private final boolean summary;

        /**
         * Lookups by query field alias, calculated field number and group field number;
         * putIfAbsent keeps the first entry when a key repeats.
         */
        private final Map<String, QueryFieldBo> queryFieldMap = new HashMap<>(16);

        private final Map<String, CalculateFieldBo> calFieldMap = new HashMap<>(16);

        private final Map<String, AnObjGroupField> groupFieldMap = new HashMap<>(16);

        private final List<QueryFieldBo> queryFields;

        private final List<CalculateFieldBo> allCalFields;

        /**
         * The list convert returns; convert appends to it, so each converter is used for a single
         * convert call.
         */
        private final List<ReportField> fields = new ArrayList<>(16);

        /**
         * Filled while the layout fields are converted, and appended to fields only after all of
         * them.
         */
        private final List<ReportField> dependFields = new ArrayList<>(16);

        /**
         * Aliases already in fields or dependFields.
         */
        private final Set<String> addedAliases = new HashSet<>(16);

        /**
         * The analysis object's fields are indexed once here and shared by every conversion this
         * converter makes.
         */
        FieldConverter(AnObjDetailInfo anObjDetail, boolean summary) {
            this.summary = summary;
            this.queryFields = anObjDetail.getQueryFields() == null ? new ArrayList<>(0) : anObjDetail.getQueryFields();
            for (QueryFieldBo queryField : queryFields) {
                queryFieldMap.putIfAbsent(queryField.getFieldAlias(), queryField);
            }
            // All calculated fields are also handed to the group-field service whenever a group
            // field is turned into a formula.
            this.allCalFields = anObjDetail._getAllCalFields();
            for (CalculateFieldBo calField : allCalFields) {
                calFieldMap.putIfAbsent(calField.getFieldNumber(), calField);
            }
            if (anObjDetail.getAnObjGroupFields() != null) {
                for (AnObjGroupField groupField : anObjDetail.getAnObjGroupFields()) {
                    groupFieldMap.putIfAbsent(groupField.getNumber(), groupField);
                }
            }
        }

        List<ReportField> convert(List<FieldInfo> fieldInfos) {
            // the layout's own fields are never added again as depend fields
            for (FieldInfo fieldInfo : fieldInfos) {
                // All layout numbers are registered before any conversion. A formula in the first
                // field that refers to a field later in the layout therefore adds no depend copy
                // of it.
                addedAliases.add(fieldInfo.getNumber());
            }
            // Skipped fields take no number. With three layout fields where the middle one is
            // skipped and one depend field, the sequence numbers are 0, 1 and 2.
            int seq = 0;
            for (FieldInfo fieldInfo : fieldInfos) {
                ReportField reportField = convertField(fieldInfo);
                if (reportField == null) {
                    continue;
                }
                reportField.setFieldSeq(seq++);
                fields.add(reportField);
            }
            // dependencies of formulas, in the order they were met
            for (ReportField dependField : dependFields) {
                // By now dependFields is complete. A depend formula's own references were added
                // before it, because calField2ReportField runs before its result is added.
                dependField.setFieldSeq(seq++);
                fields.add(dependField);
            }
            return fields;
        }

        /**
         * Returns null, after a warning, when a group or calculated field cannot be resolved;
         * convert then leaves that field out.
         */
        private ReportField convertField(FieldInfo fieldInfo) {
            String number = fieldInfo.getNumber();
            if (fieldInfo.getGroupField()) {
                AnObjGroupField groupField = groupFieldMap.get(number);
                if (groupField == null) {
                    LOGGER.warn("ReportQueryUtil group field {} not found, skipped.", number);
                    return null;
                }
                // A group field is rebuilt as a calculated field from the object's calculated and
                // query fields, then treated like any layout formula.
                CalculateFieldBo groupCalField = AnObjGroupFieldService.getInstance()
                        .transferGroupField(allCalFields, queryFields, groupField);
                ReportField reportField = calField2ReportField(groupCalField, fieldInfo.getAlgorithm(), false);
                fillLayoutProps(reportField, fieldInfo);
                return reportField;
            }
            // Either marker makes the field a formula, looked up by its number among the object's
            // calculated fields.
            if (FIELD_SRC_CALCULATE.equals(fieldInfo.getFieldSrc()) || "true".equals(fieldInfo.getCalculateField())) {
                CalculateFieldBo calField = calFieldMap.get(number);
                // An unknown number with the dimension count prefix is generated on the fly:
                // "RPTDIMCOUNT_abc" passes "abc", and the number is the name when the layout has
                // none.
                if (calField == null && number != null && number.startsWith(DIM_COUNT_PREFIX)) {
                    // a dimension count field of the layout: one per row, summed
                    calField = CalculateFieldService.getInstance().generateCalculateFieldForCount(
                            number.substring(DIM_COUNT_PREFIX.length()),
                            fieldInfo.getName() == null ? new LocaleString(number) : fieldInfo.getName(), 0);
                }
                if (calField == null) {
                    LOGGER.warn("ReportQueryUtil calculate field {} not found, skipped.", number);
                    return null;
                }
                ReportField reportField = calField2ReportField(calField, fieldInfo.getAlgorithm(), false);
                fillLayoutProps(reportField, fieldInfo);
                return reportField;
            }
            // A plain field of type "2" becomes an aggregated index field with the layout's
            // algorithm; any other type becomes a dimension.
            EntityPropField reportField = FIELD_TYPE_INDEX.equals(fieldInfo.getType())
                    ? newIndexField(fieldInfo.getAlgorithm()) : new LatitudeField();
            reportField.setFieldAlias(number);
            reportField.setFieldType(fieldInfo.getValueType());
            QueryFieldBo queryField = queryFieldMap.get(number);
            String fieldPath = fieldInfo.getFieldPath();
            // The path falls back from the layout's path to the query field's path, and then to
            // the field number itself.
            if (HRStringUtils.isEmpty(fieldPath)) {
                fieldPath = queryField != null ? queryField.getFieldPath() : number;
            }
            reportField.setPropFullPath(fieldPath);
            if (fieldInfo.getName() != null) {
                reportField.setPropName(fieldInfo.getName().getLocaleValue());
            }
            if (HRStringUtils.isNotEmpty(fieldInfo.getComplexType())) {
                reportField.setFieldComplexType(FieldComplexType.getEnum(fieldInfo.getComplexType()));
            }
            if (HRStringUtils.isNotEmpty(fieldInfo.getControlType())) {
                reportField.setFieldControlType(FieldControlType.getFieldControlTypeByValue(fieldInfo.getControlType()));
            }
            reportField.setBaseDataNumber(fieldInfo.getBaseDataNum());
            if (queryField != null) {
                reportField.setTimeZoneInfo(queryField.getTimeZoneInfo());
            }
            fillLayoutProps(reportField, fieldInfo);
            return reportField;
        }

        /**
         * Key, sort and id as the layout gives them.
         */
        private void fillLayoutProps(ReportField reportField, FieldInfo fieldInfo) {
            // Shared by all three kinds of field, so layout keys, sorting and ids are set the same
            // way for each.
            reportField.setUniqueKey(fieldInfo.getNumberAlias());
            reportField.setSortord(fieldInfo.getSort());
            reportField.setCustomSort(fieldInfo.getCustomSort());
            reportField.setFieldSort(fieldInfo.getFieldSortInfo());
            String rowFieldId = fieldInfo.getRowFieldId();
            if (HRStringUtils.isNotEmpty(rowFieldId)) {
                // A row field id that is not a number is logged, and the field id stays unset.
                try {
                    reportField.setFieldId(Long.parseLong(rowFieldId));
                } catch (NumberFormatException e) {
                    LOGGER.warn("ReportQueryUtil row field id {} is not a number.", rowFieldId);
                }
            }
        }

        /**
         * An empty or null algorithm becomes "sum".
         */
        private EntityPrimitiveIndexField newIndexField(String algorithm) {
            EntityPrimitiveIndexField indexField = new EntityPrimitiveIndexField();
            indexField.setCalcFunction(HRStringUtils.isEmpty(algorithm) ? DEFAULT_ALGORITHM : algorithm);
            return indexField;
        }

        /**
         * A calculated field computed after the summary ("summary") is a non-aggregate index; any
         * other one is a formula aggregated with the given algorithm.
         */
        private ReportField calField2ReportField(CalculateFieldBo calField, String algorithm, boolean depend) {
            // The dependent set keeps entity references, then group references, then calculated
            // references, in that order and without repeats.
            Set<String> dependentFieldSet = new LinkedHashSet<>(16);
            if (calField.getRefEntityFields() != null) {
                dependentFieldSet.addAll(calField.getRefEntityFields());
            }
            if (calField.getRefGroupFields() != null) {
                dependentFieldSet.addAll(calField.getRefGroupFields());
            }
            if (calField.getRefCalculateFields() != null) {
                for (CalculateFieldBo refCalField : calField.getRefCalculateFields()) {
                    dependentFieldSet.add(refCalField.getFieldNumber());
                }
            }
            ReportField reportField;
            // For calculation method "summary" the algorithm is ignored; otherwise it defaults to
            // sum. Depend formulas pass null and are therefore summed.
            if (CAL_METHOD_SUMMARY.equals(calField.getCalMethod())) {
                NonAggregateIndexField nonAggregateIndexField = new NonAggregateIndexField();
                nonAggregateIndexField.setCalcFormulaInfo(calField.getExpr());
                nonAggregateIndexField.setDependentFieldSet(dependentFieldSet);
                reportField = nonAggregateIndexField;
            } else {
                AggregateIndexField aggregateIndexField = new AggregateIndexField();
                aggregateIndexField.setCalcFormulaInfo(calField.getExpr());
                aggregateIndexField.setCalcFunction(HRStringUtils.isEmpty(algorithm) ? DEFAULT_ALGORITHM : algorithm);
                aggregateIndexField.setDependentFieldSet(dependentFieldSet);
                reportField = aggregateIndexField;
            }
            reportField.setFieldAlias(calField.getFieldNumber());
            reportField.setFieldType(calField.getValueType());
            // Depend formulas are marked here; layout formulas pass false.
            reportField.setDependField(depend);
            // Runs for depend formulas too, so references are followed through every level, while
            // addedAliases stops repeats and cycles.
            addDependFields(calField);
            return reportField;
        }

        private void addDependFields(CalculateFieldBo calField) {
            if (calField.getRefEntityFields() != null) {
                for (String refAlias : calField.getRefEntityFields()) {
                    // The alias is marked before the lookup, so a reference missing from the query
                    // fields is warned about only once.
                    if (!addedAliases.add(refAlias)) {
                        continue;
                    }
                    QueryFieldBo queryField = queryFieldMap.get(refAlias);
                    if (queryField == null) {
                        LOGGER.warn("ReportQueryUtil referenced field {} not found.", refAlias);
                        continue;
                    }
                    dependFields.add(queryField2DependField(queryField));
                }
            }
            if (calField.getRefCalculateFields() != null) {
                for (CalculateFieldBo refCalField : calField.getRefCalculateFields()) {
                    if (addedAliases.add(refCalField.getFieldNumber())) {
                        // the full field (expression and references) is the one of the object
                        CalculateFieldBo fullRefCalField = calFieldMap.getOrDefault(refCalField.getFieldNumber(), refCalField);
                        dependFields.add(calField2ReportField(fullRefCalField, null, true));
                    }
                }
            }
            if (calField.getRefGroupFields() != null) {
                for (String refGroupNumber : calField.getRefGroupFields()) {
                    AnObjGroupField groupField = groupFieldMap.get(refGroupNumber);
                    // An unknown group reference is skipped without a warning and is not marked as
                    // added.
                    if (groupField != null && addedAliases.add(refGroupNumber)) {
                        CalculateFieldBo groupCalField = AnObjGroupFieldService.getInstance()
                                .transferGroupField(allCalFields, queryFields, groupField);
                        dependFields.add(calField2ReportField(groupCalField, null, true));
                    }
                }
            }
        }

        /**
         * In a summary a referenced index field is summed; anything else is read as a dimension.
         */
        private EntityPropField queryField2DependField(QueryFieldBo queryField) {
            EntityPropField dependField;
            // Only summary reports sum a referenced index field. In a detail report every
            // referenced query field is read as a dimension.
            if (summary && AnalyseObjectService.getInstance().isIndexField(queryField.getValueType())) {
                dependField = newIndexField(DEFAULT_ALGORITHM);
            } else {
                dependField = new LatitudeField();
            }
            dependField.setFieldAlias(queryField.getFieldAlias());
            dependField.setFieldType(queryField.getValueType());
            dependField.setPropFullPath(queryField.getFieldPath());
            if (queryField.getFieldName() != null) {
                dependField.setPropName(queryField.getFieldName().getLocaleValue());
            }
            dependField.setTimeZoneInfo(queryField.getTimeZoneInfo());
            // Depend fields built here get the query field's own name, path and time zone, not
            // layout properties.
            dependField.setDependField(true);
            return dependField;
        }
    }
}
