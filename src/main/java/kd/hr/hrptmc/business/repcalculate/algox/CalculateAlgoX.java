/*
 * Computes report data on the AlgoX engine, with subclasses adding their own steps. Construction
 * gets a query plan, builds an output helper and a field parser from it, and every later step
 * depends on them. Rows come from the plan as a DataSet or a DataSetX and are renamed to extended
 * AlgoX aliases. totalCalculate runs the calculateX hook, reduces by admin org or by non-aggregate
 * indexes where set, then reduces to totals. getAfterCalculateDataSet drops output-only order
 * fields and turns the result back into a DataSet. beforeQuery and afterQuery bracket every query
 * so subclasses can load and save state.
 */
package kd.hr.hrptmc.business.repcalculate.algox;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.hr.hbp.business.service.complexobj.IReportQueryPlan;
import kd.hr.hbp.business.service.complexobj.ReportQueryPlanByAlgoX;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.algox.output.AlgoxOutputHelper;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repcalculate.CalculateStrategy;
import kd.hr.hrptmc.business.repcalculate.PresetIndexHandler;
import kd.hr.hrptmc.business.repcalculate.ReportCalculateHandler;
import kd.hr.hrptmc.business.repcalculate.algo.ReplaceFieldMapFunction;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXOrderAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.func.AlgoXAliasToAlgoXAliasExtendMapFunction;
import kd.hr.hrptmc.business.repcalculate.algox.func.NonAggIndexMapFunction;
import kd.hr.hrptmc.business.repcalculate.algox.func.RemoveCustomOrderFieldMapFunction;
import kd.hr.hrptmc.business.repcalculate.algox.func.TotalCalculateReduceGroupFunction;
import kd.hr.hrptmc.business.repcalculate.algox.func.algo.AfterCalculateToUniqueKeyAlgoMapFunction;
import kd.hr.hrptmc.business.repcalculate.algox.parser.CalculateAlgoxParser;
import kd.hr.hrptmc.business.repcalculate.algox.query.QueryServiceFactory;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repcalculate.org.func.AdminOrgFlatMapFunction;
import kd.hr.hrptmc.business.repcalculate.org.func.AdminOrgLongNumberMapFunction;
import kd.hr.hrptmc.business.repcalculate.org.handler.AdminOrgGroupHandler;
import kd.hr.hrptmc.business.repcalculate.org.handler.AdminOrgHandler;
import kd.hr.hrptmc.business.repcalculate.org.handler.AdminOrgLatitudeReduceHandler;
import kd.hr.hrptmc.business.repcalculate.utils.CacheUtils;
import kd.hr.hrptmc.business.repdesign.field.NonAggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.PresetIndexField;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;

public class CalculateAlgoX extends CalculateStrategy {
    private static final Log LOGGER = LogFactory.getLog(CalculateAlgoX.class);
    /**
     * Base AlgoX session job name, used only when the query plan has no output helper of its own.
     */
    protected static final String SESSION_JOB_NAME = "GROUP_BY";
    protected IReportQueryPlan reportQueryPlan;
    protected CalculateAlgoxParser calculateAlgoxParser;
    protected AlgoxOutputHelper algoxOutputHelper;

    /**
     * Set only when the calculate info has a non-empty page id; otherwise it stays null.
     */
    protected IPageCache pageCache;

    public CalculateAlgoX(ReportCalculateInfo calculateInfo, HRComplexObjContext complexObjContext) {
        super(calculateInfo, complexObjContext);
        // init runs after super(...), so any override of getReportQueryPlan is called here, before
        // the subclass's own fields are initialized.
        init(calculateInfo, complexObjContext);
    }

    private void init(ReportCalculateInfo calculateInfo, HRComplexObjContext complexObjContext) {
        IReportQueryPlan reportQueryPlan = getReportQueryPlan();
        // The helper is built before the parser, and both get the same plan, so parsing and output
        // share one query source.
        algoxOutputHelper = createAlgoXOutputHelper(reportQueryPlan, complexObjContext);
        this.reportQueryPlan = reportQueryPlan;
        calculateAlgoxParser = new CalculateAlgoxParser(reportQueryPlan, calculateInfo, complexObjContext);
        if (HRStringUtils.isNotEmpty(calculateInfo.getPageId())) {
            pageCache = new PageCache(calculateInfo.getPageId());
        }
    }

    @Override
    public long count(int start, int limit) {
        long count = 0;
        // With sub-orgs included, rows are counted after calculation and the org tree or the latitude
        // reduce, so the count follows those rows rather than the raw query count.
        if (calculateInfo.getAdminOrgSummaryInfo() != null && calculateInfo.getAdminOrgSummaryInfo().getIncludeSubOrg()) {
            DataSetX dataSetX = this.getQueryDataSetX(start, limit);
            dataSetX = this.calculateX(dataSetX, true);

            DataSet dataSet = this.getAfterCalculateDataSet(dataSetX, true);
            AdminOrgLatitudeReduceHandler adminOrgLatitudeReduceHandler = new AdminOrgLatitudeReduceHandler(calculateInfo);
            // The grouped rows go straight into the latitude reduce, so the org grouping must come
            // first.
            dataSet = adminOrgLatitudeReduceHandler.doHandler(new AdminOrgGroupHandler(calculateInfo).doHandler(dataSet));
            // A constant "1" column gives count a field to count, one for each remaining row.
            dataSet = dataSet.addField("1", "REPORT_COUNT_FIELD");
            count = dataSet.count("REPORT_COUNT_FIELD", false);
        } else {
            // 返回数据总数
            count = reportQueryPlan.queryDataCount(start, limit);
        }
        return count;
    }

    @Override
    public DataSet calculate(int start, int limit) {
        // The base version only queries and applies the org and preset-index handlers; subclasses
        // add their own calculation by overriding this method.
        return this.queryOriginalDataSet(start, limit);
    }

    /**
     * Hook for subclasses to transform the AlgoX rows before output; the base returns the input
     * unchanged. Both callers in this class pass true.
     */
    protected DataSetX calculateX(DataSetX dataSetX, boolean isTotalCalculate) {
        return dataSetX;
    }

    @Override
    public DataSet totalCalculate(int start, int limit) {
        DataSetX dataSetX = this.queryOriginalDataSetX(start, limit);
        dataSetX = this.calculateX(dataSetX, true);

        // Holds only when sub-orgs are included, the tree display is off and grouping is by org
        // only, because that is the negation of notOnlyGroupByOrg.
        if (this.isAdminOrgIncludeSub() && !this.notOnlyGroupByOrg()) {
            String adminOrgIdAlias = calculateInfo.getAdminOrgSummaryInfo().getAdminOrgSelectField();
            String adminOrgIdAlgoXAlias = AlgoXFieldInfo.replaceAlgoxAlias(adminOrgIdAlias);
            // The org id's AlgoX alias is extended with itself to form the group key, matching the
            // extended aliases set on the rows at query time.
            dataSetX = dataSetX.groupBy(new String[]{AlgoXField.buildAlgoXAliasExtend(adminOrgIdAlgoXAlias, adminOrgIdAlgoXAlias)})
                    .reduceGroup(new TotalCalculateReduceGroupFunction(calculateInfo, calculateAlgoxParser.getRowFieldParser(),
                            dataSetX.getRowMeta()));
        }

        // Only row fields that are NonAggregateIndexField instances count; if there are none, the
        // map step is skipped.
        List<NonAggregateIndexField> nonAggregateIndexFieldList = calculateInfo.getRowFieldListWithoutDp(true).stream()
                .filter(reportField -> reportField instanceof NonAggregateIndexField)
                .map(obj -> (NonAggregateIndexField) obj)
                .collect(Collectors.toList());
        if (!nonAggregateIndexFieldList.isEmpty()) {
            dataSetX = dataSetX.map(new NonAggIndexMapFunction(calculateInfo, dataSetX.getRowMeta(), this.getComplexObjContext()));
        }

        // Every row gets a BigDecimal count column of 1 before the final reduce.
        dataSetX = dataSetX.addFields(
                new Field[]{new Field("REPORT_COUNT_FIELD", DataType.BigDecimalType)}
                , new Object[]{BigDecimal.ONE});
        // No groupBy comes before this reduce, so the whole data set is reduced by one
        // TotalCalculateReduceGroupFunction.
        dataSetX = dataSetX.reduceGroup(new TotalCalculateReduceGroupFunction(calculateInfo, calculateAlgoxParser.getRowFieldParser(),
                dataSetX.getRowMeta()));

        return this.getAfterCalculateDataSet(dataSetX, true);
    }

    protected DataSet queryOriginalDataSet(int start, int limit) {
        // nestedStart opens a timing block; the two logCost calls below record the fetch time and
        // the handler time separately.
        calculateInfo.getCostTimeHelper().nestedStart(false);
        DataSet dataSet = this.getQueryDataSet(start, limit);
        calculateInfo.getCostTimeHelper().logCost("algoX_getData", true, "algoX_getData");
        ReportCalculateHandler.Builder builder = new ReportCalculateHandler.Builder();
        // The chain holds the admin-org handler first, then the preset-index handler.
        builder.addHandler(new AdminOrgHandler(calculateInfo, true))
                .addHandler(new PresetIndexHandler(calculateInfo, true));
        dataSet = builder.build().doHandler(dataSet);
        calculateInfo.getCostTimeHelper().logCost("algoX_do_PresetIndexHandler", "algoX_do_PresetIndexHandler");
        return dataSet;
    }

    protected DataSetX queryOriginalDataSetX(int start, int limit) {
        calculateInfo.getCostTimeHelper().nestedStart(false);
        DataSetX dataSetX;
        // Preset index fields need the DataSet handlers. Those rows are fetched as a DataSet,
        // processed, then wrapped into the AlgoX session and renamed, so both branches give
        // extended aliases.
        if (calculateInfo.getRowFieldList().stream().anyMatch(field -> field instanceof PresetIndexField)) {
            DataSet dataSet = this.getQueryDataSet(start, limit);

            ReportCalculateHandler.Builder builder = new ReportCalculateHandler.Builder();
            builder.addHandler(new AdminOrgHandler(calculateInfo, true))
                    .addHandler(new PresetIndexHandler(calculateInfo, true));
            dataSet = builder.build().doHandler(dataSet);
            dataSetX = algoxOutputHelper.getSession().fromInput(new DataSetInput(dataSet));
            dataSetX = dataSetX.map(new AlgoXAliasToAlgoXAliasExtendMapFunction(dataSetX.getRowMeta(),
                    calculateAlgoxParser.getRowFieldParser(),
                    calculateAlgoxParser.getColFieldParser()));
        } else {
            dataSetX = this.getQueryDataSetX(start, limit);
        }
        calculateInfo.getCostTimeHelper().logCost("algoX_do_queryOriginalDataSetX", "algoX_do_queryOriginalDataSetX");
        return dataSetX;
    }

    protected DataSet getAfterCalculateDataSet(DataSetX dataSetX, boolean mappingField) {
        calculateInfo.getCostTimeHelper().nestedStart(false);
        //remove custom order
        LOGGER.info("[repCalculate-algoX] getAfterCalculateDataSet algoXJobKey:{} mappingField:{} ", this.getComplexObjContext().getAlgoxJobKey(), mappingField);
        // Order fields marked isOutputRemove exist only for sorting, so their extended aliases are
        // collected and removed before output.
        Set<String> customOrderFieldNames = calculateAlgoxParser.getRowFieldParser().getRowOrderFieldList()
                .stream()
                .filter(AlgoXOrderAlgoXField::isOutputRemove)
                .map(AlgoXField::getAlgoXAliasExtend)
                .collect(Collectors.toSet());
        if (!customOrderFieldNames.isEmpty()) {
            dataSetX = dataSetX
                    .map(new RemoveCustomOrderFieldMapFunction(dataSetX.getRowMeta(), customOrderFieldNames));
        }

        // Output turns the AlgoX rows back into a DataSet; any mapping after this point works on
        // DataSet rows.
        DataSet dataSet = algoxOutputHelper.dataSetOutput(dataSetX);
        // When true, the extended aliases are mapped to unique keys, using the row parser and the
        // parse type set.
        if (mappingField) {
            dataSet = dataSet.map(new AfterCalculateToUniqueKeyAlgoMapFunction(dataSet.getRowMeta(),
                    calculateAlgoxParser.getRowFieldParser(), calculateAlgoxParser.getParseTypeSet()));
        }
        calculateInfo.getCostTimeHelper().logCost("algoX_do_getAfterCalculateDataSet", "algoX_do_getAfterCalculateDataSet");
        return dataSet;
    }

    protected final AlgoxOutputHelper createAlgoXOutputHelper(IReportQueryPlan reportQueryPlan, HRComplexObjContext complexObjContext) {
        if (reportQueryPlan instanceof ReportQueryPlanByAlgoX) {
            return ((ReportQueryPlanByAlgoX) reportQueryPlan).getAlgoXQueryService().getAlgoXOutputHelper();
        } else {
            // A null job key gives "GROUP_BY"; a job key such as "k1" gives "GROUP_BY_k1".
            String jobName = complexObjContext.getAlgoxJobKey()== null ?
                    SESSION_JOB_NAME: String.join("_", SESSION_JOB_NAME, complexObjContext.getAlgoxJobKey());
            return new AlgoxOutputHelper(jobName);
        }
    }

    private DataSet getQueryDataSet(int start, int limit) {
        this.beforeQuery();
        DataSet dataSet;
        // Only results from a plan that is not AlgoX-based are renamed to AlgoX aliases.
        if (reportQueryPlan instanceof ReportQueryPlanByAlgoX) {
            dataSet = ((ReportQueryPlanByAlgoX) reportQueryPlan).queryDataSet(start, limit, false);
        } else {
            dataSet = reportQueryPlan.queryDataSet(start, limit);
            dataSet = this.addAlgoAliasToAlgoXAlias(dataSet);
        }
        // afterQuery runs only when the query returns normally; if the query throws, it is
        // skipped.
        this.afterQuery();
        return dataSet;
    }

    private DataSetX getQueryDataSetX(int start, int limit) {
        this.beforeQuery();
        DataSetX dataSetX;
        if (reportQueryPlan instanceof ReportQueryPlanByAlgoX) {
            dataSetX = ((ReportQueryPlanByAlgoX) reportQueryPlan).query4DataSetX(start, limit);
        } else {
            DataSet dataSet = reportQueryPlan.queryDataSet(start, limit);
            dataSet = this.addAlgoAliasToAlgoXAlias(dataSet);
            dataSetX = algoxOutputHelper.getSession()
                    .fromInput(new DataSetInput(dataSet));
        }
        this.afterQuery();
        // Both sources go through the same rename to extended aliases, so later steps can rely on
        // one naming scheme.
        dataSetX = dataSetX.map(new AlgoXAliasToAlgoXAliasExtendMapFunction(dataSetX.getRowMeta(),
                calculateAlgoxParser.getRowFieldParser(),
                calculateAlgoxParser.getColFieldParser()));
        return dataSetX;
    }

    protected DataSetX addOrderBy(DataSetX dataSetX) {
        AdminOrgSummaryInfo adminOrgSummaryInfo = calculateInfo.getAdminOrgSummaryInfo();
        // With the tree display on, no sort is applied here; a null or empty order array also
        // skips the sort.
        if (adminOrgSummaryInfo == null || !adminOrgSummaryInfo.getTreeShow()) {
            String[] orderArray = calculateAlgoxParser.getLatitudeFieldAlgoXAliasExtendOrder(dataSetX);
            LOGGER.info("AlgoX OrderBy :{}", Arrays.toString(orderArray));
            if (orderArray != null && orderArray.length > 0) {
                dataSetX = dataSetX.orderBy(orderArray);
            }
        }
        return dataSetX;
    }

    protected DataSet addAlgoAliasToAlgoXAlias(DataSet dataSet) {
        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();
        // Every field gets an entry, including fields whose alias the replacement leaves
        // unchanged.
        Map<String, String> inverse = Maps.newHashMapWithExpectedSize(16);
        for (Field field : fields) {
            inverse.put(field.getAlias(), AlgoXFieldInfo.replaceAlgoxAlias(field.getAlias()));
        }
        return dataSet.map(new ReplaceFieldMapFunction(inverse, rowMeta));
    }

    protected boolean isAdminOrgIncludeSub() {
        AdminOrgSummaryInfo adminOrgSummaryInfo = calculateInfo.getAdminOrgSummaryInfo();
        // Unlike count(), which checks only getIncludeSubOrg, this also requires the tree display
        // to be off.
        return adminOrgSummaryInfo != null
                && !adminOrgSummaryInfo.getTreeShow()
                && adminOrgSummaryInfo.getIncludeSubOrg();
    }

    protected boolean notOnlyGroupByOrg() {
        AdminOrgSummaryInfo adminOrgSummaryInfo = calculateInfo.getAdminOrgSummaryInfo();
        // The short-circuit in isAdminOrgIncludeSub ensures adminOrgSummaryInfo is non-null before
        // isOnlyGroupOrg is called.
        return !(this.isAdminOrgIncludeSub() && adminOrgSummaryInfo.isOnlyGroupOrg());
    }

    protected DataSetX addAdminOrgIncludeSub(DataSetX dataSetX, AdminOrgSummaryInfo adminOrgSummaryInfo) {
        // The long-number column is added only if it is missing; newRowMeta follows that change so
        // the flatMap gets the matching meta.
        int fieldIndex = dataSetX.getRowMeta().getFieldIndex("ROW_FIELD_ADMIN_ORG_LONG_NUMBER", false);
        DataSetX newResultDataSetX = dataSetX;
        RowMeta newRowMeta = dataSetX.getRowMeta();
        if (fieldIndex < 0) {
            newResultDataSetX = dataSetX.map(new AdminOrgLongNumberMapFunction(adminOrgSummaryInfo, dataSetX.getRowMeta()));
            newRowMeta = newResultDataSetX.getRowMeta();
        }
        // The flatMap is skipped when the summary info says it has already been done.
        if (!adminOrgSummaryInfo.getHasDoneFlatMap()) {
            newResultDataSetX = newResultDataSetX.flatMap(new AdminOrgFlatMapFunction(adminOrgSummaryInfo, newRowMeta, calculateInfo.getStoreFieldMapList()));
        }
        return newResultDataSetX;
    }

    protected void beforeQuery() {

    }

    protected void afterQuery() {

    }

    protected DataSetX printDataSetX(DataSetX dataSetX, String tag) {
        // Output consumes the AlgoX rows, so a copy is printed and the original is wrapped into
        // the session again. Callers must use the returned DataSetX.
        DataSet dataSet = algoxOutputHelper.dataSetOutput(dataSetX);
        DataSet dataSetCopy = dataSet.copy();
        printDataSet(dataSetCopy, tag);
        return algoxOutputHelper.getSession().fromInput(new DataSetInput(dataSet));
    }

    private void printDataSet(DataSet dataSet, String tag) {
        int index = 0;
        int count = 0;
        LOGGER.info("print_out_{},head:{}", tag, Arrays.toString(dataSet.getRowMeta().getFieldNames()));
        // index and count both end at the number of rows read, so the count is logged twice.
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            LOGGER.info("print_out_{},detail:{}", tag, next.toString());
            index++;
            count++;
        }
        LOGGER.info("print_out_{},count:{}", tag, index);
        LOGGER.info("print_out_{},count:{}", tag, count);
    }

    public CalculateAlgoxParser getCalculateAlgoxParser() {
        return this.calculateAlgoxParser;
    }

    protected String getPartitionCacheKey(ReportCalculateInfo reportCalculateInfo, boolean isIncludeSubOrg) {
        Long id;
        // The report id is used when it is non-null and non-zero; otherwise getAnObjRelId supplies
        // the id.
        if (reportCalculateInfo.getReportId() != null && reportCalculateInfo.getReportId() != 0L){
            id = reportCalculateInfo.getReportId();
        } else {
            id = reportCalculateInfo.getAnObjRelId();
        }
        // The key also covers the original filters, the row and column fields, and the sub-org
        // flag, so a change in any of them gives a separate cache entry.
        return CacheUtils.generateCacheKey(id, reportCalculateInfo.getOriginFilters(),
                reportCalculateInfo.getRowFieldList(), reportCalculateInfo.getColumnFieldList(),
                isIncludeSubOrg);
    }

    protected IReportQueryPlan getReportQueryPlan() {
        // This is overridable and is called from init during construction.
        return QueryServiceFactory.getReportQueryPlanByALgoX(calculateInfo, this.getComplexObjContext());
    }
}
