/*
 * Computes report rows and totals with the Algo data set engine. getData queries rows through a
 * lazily built query plan, runs the admin-org and preset-index handlers, then copies row and
 * column fields under generated aliases held in fieldBiMap; renewFieldName maps the aliases back.
 * totalCalculate either reduces the rows itself or hands the work to a CalculateAlgoX engine when
 * the counted rows are unknown or above the threshold. Helper methods fetch column-dimension
 * values through a second query context, order rows by a sort index or by field sort settings, and
 * expand admin orgs to their subordinates in an AlgoX session. The constructor fills fieldBiMap,
 * which must be done before any of these methods runs.
 */
package kd.hr.hrptmc.business.repcalculate.algo;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.IReportQueryPlan;
import kd.hr.hbp.business.service.complexobj.ReportQueryPlanByKSql;
import kd.hr.hbp.business.service.complexobj.ReportQueryPlanByService;
import kd.hr.hbp.business.service.complexobj.ReportQueryPlanProxyFactory;
import kd.hr.hbp.business.service.complexobj.model.DimensionData;
import kd.hr.hbp.business.service.complexobj.util.AlgoDataTypeTransUtil;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualEntityQueryParamInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualFieldInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.center.query.ReportQueryPlanByEs;
import kd.hr.hrptmc.business.repcalculate.CalculateStrategy;
import kd.hr.hrptmc.business.repcalculate.PresetIndexHandler;
import kd.hr.hrptmc.business.repcalculate.ReportCalculateHandler;
import kd.hr.hrptmc.business.repcalculate.algox.CalculateAlgoX;
import kd.hr.hrptmc.business.repcalculate.algox.CalculateAlgoXFactory;
import kd.hr.hrptmc.business.repcalculate.algox.helper.AlgoxJobKeyHelper;
import kd.hr.hrptmc.business.repcalculate.algox.parser.specific.utils.ParseUtils;
import kd.hr.hrptmc.business.repcalculate.algox.query.QueryServiceFactory;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repcalculate.org.func.AdminOrgFlatMapFunction;
import kd.hr.hrptmc.business.repcalculate.org.func.AdminOrgLongNumberMapFunction;
import kd.hr.hrptmc.business.repcalculate.org.handler.AdminOrgGroupHandler;
import kd.hr.hrptmc.business.repcalculate.org.handler.AdminOrgHandler;
import kd.hr.hrptmc.business.repcalculate.org.handler.AdminOrgLatitudeReduceHandler;
import kd.hr.hrptmc.business.repcalculate.utils.ColumnAllValueHelper;
import kd.hr.hrptmc.business.repcalculate.utils.ReportFieldUtils;
import kd.hr.hrptmc.business.repcalculate.utils.SortFieldUtil;
import kd.hr.hrptmc.business.repcalculate.utils.sort.DimComparator;
import kd.hr.hrptmc.business.repdesign.enums.SortEnum;
import kd.hr.hrptmc.business.repdesign.field.EntityPropField;
import kd.hr.hrptmc.business.repdesign.field.LatitudeField;
import kd.hr.hrptmc.business.repdesign.field.NonAggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;
import kd.hr.hrptmc.business.repdesign.info.CustomSortInfo;
import kd.hr.hrptmc.business.repdesign.info.TransposeConfigInfo;

import org.apache.commons.beanutils.BeanUtils;

/**
 * Calculation strategy backed by in-memory Algo data sets; the work moves to CalculateAlgoX only
 * from totalCalculate.
 */
public class CalculateAlgo extends CalculateStrategy {

    /**
     * Largest row count, inclusive, that totalCalculate still reduces with Algo; from 1,000,001
     * counted rows upward it uses the AlgoX engine.
     */
    private final int totalCalUseAlgoxThreshold = 1000000;
    private static final Log LOGGER = LogFactory.getLog(CalculateAlgo.class);
    /**
     * Static pool of three threads shared by every instance; totalCalculate uses it only to run
     * count under a two-second wait.
     */
    private static final ExecutorService threadExeService = ThreadPools.newExecutorService("CalculateAlgoPool", 3);


    /**
     * Built on first use by getReportQueryPlan and reused for every later query of this instance.
     */
    private IReportQueryPlan reportQueryPlan;

    //algo别名是否启用
    protected boolean dsAliasEnable = true;

    /**
     * Maps each field unique key, and each differing field alias, to a generated alias of the form
     * hrptmcdsa_N. initFieldBiMap fills it, and addAdminOrgIncludeSub adds to it. adaptReport uses
     * the forward direction to copy fields to aliases. renewFieldName and ReplaceFieldMapFunction
     * use the inverse to restore the original names.
     */
    public BiMap<String, String> fieldBiMap = HashBiMap.create(16);

    /**
     * The bi-map is filled here, so aliases exist before any query or ordering method reads them.
     */
    public CalculateAlgo(ReportCalculateInfo calculateInfo, HRComplexObjContext complexObjContext) {
        super(calculateInfo, complexObjContext);
        initFieldBiMap(calculateInfo);
    }

    /**
     * Lazily creates the kSQL query plan from the calculate info and the context; later calls
     * return the same plan.
     */
    public IReportQueryPlan getReportQueryPlan() {
        if (reportQueryPlan == null) {
            reportQueryPlan = QueryServiceFactory.getReportQueryPlanByKSql(calculateInfo, getComplexObjContext());
        }
        return reportQueryPlan;
    }

    @Override
    public DataSet calculate(int start, int limit) {
        // Plain calculation is just the shared query-and-adapt pipeline in getData.
        return getData(start, limit);
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public long count(int start, int limit) {
        // With subordinate orgs included, the rows must be grouped and reduced in memory first,
        // because a kSQL count would miss the rows that subordinate orgs add.
        long count = 0L;

        // 如果是组织分组-需要计算包含下级的数量
        if (calculateInfo.getAdminOrgSummaryInfo() != null && calculateInfo.getAdminOrgSummaryInfo().getIncludeSubOrg()) {
            // The try-with-resources closes the Algo context once the count has been taken.
            try (AlgoContext context = Algo.newContext()) {
                DataSet dataSet = calculate(start, limit);
                AdminOrgLatitudeReduceHandler adminOrgLatitudeReduceHandler = new AdminOrgLatitudeReduceHandler(this.calculateInfo);
                // The org group handler runs first, and the latitude reduce handler then works on
                // its output.
                dataSet = adminOrgLatitudeReduceHandler.doHandler(new AdminOrgGroupHandler(this.calculateInfo).doHandler(dataSet));
                // Adds a constant column holding 1 on every row, so the count has a field to work
                // on.
                dataSet = dataSet.addField("1", "REPORT_COUNT_FIELD");
                count = dataSet.count("REPORT_COUNT_FIELD", false);
            }
        } else {
            // Without subordinate-org grouping, the query plan can count the rows directly at the
            // source.
            count = getReportQueryPlan().queryDataCount(start, limit);
        }
        return count;
    }

    @ExcludeFromJacocoGeneratedReport
    public DataSet totalVirtualCalculate(int start, int limit) {
        // The total flag stays on during every calculate call below and is cleared before the
        // final reduce.
        this.setTotalCal(true);
        DataSet rstDataSet = null;

        // Non-aggregate indexes need their own per-row mapping before the rows are summed.
        List<NonAggregateIndexField> nonAggregateIndexFieldList = calculateInfo
                .getRowFieldListWithoutDp(true)
                .stream()
                .filter(reportField -> reportField instanceof NonAggregateIndexField)
                .map(obj -> (NonAggregateIndexField) obj)
                .collect(Collectors.toList());

        //虚拟实体分页接口
        if (isVirSummaryBatch(getComplexObjContext().getVirtualEntityQueryParamInfo())) {

            // Each round passes the same start and limit. The loop ends only once the summary
            // query parameters report isAllData. The data set of that last round adds no rows, and
            // its row meta only shapes the empty result when nothing was gathered.
            boolean doLoop = true;
            while (doLoop) {
                DataSet dataSet = calculate(start, limit);
                if (!getComplexObjContext().getVirtualEntityQueryParamInfo().getSummaryQueryParamInfo().isAllData()) {
                    dataSet = dataSet.addField("1", "REPORT_COUNT_FIELD");
                    // 非聚合指标处理
                    if (!nonAggregateIndexFieldList.isEmpty()) {
                        dataSet = dataSet.map(new NonAggIndexMapFunctionAlgo(calculateInfo, dataSet.getRowMeta(), getComplexObjContext()));
                    }
                    // Each batch is reduced on its own. The union of partial totals is reduced
                    // again at the end, so the totals add up across batches.
                    dataSet = dataSet.reduceGroup(new TotalCalculateReduceGroupAlgo(dataSet.getRowMeta(), calculateInfo));
                    if (rstDataSet == null) {
                        rstDataSet = dataSet;
                    } else {
                        rstDataSet = rstDataSet.union(dataSet);
                    }
                } else {
                    //全部数据已查询结束,退出循环
                    doLoop = false;
                    //查询为空构造空dataset
                    if (rstDataSet == null) {
                        // An empty data set with the last batch's row meta keeps the final reduce
                        // from running on null.
                        DataSetBuilder dataSetBuilder = Algo.create("hrptmc.CalculateAlgo.totalCalculate").createDataSetBuilder(dataSet.getRowMeta());
                        rstDataSet = dataSetBuilder.build();
                    }
                }
            }
        } else {
            // Non-batched virtual queries read start/limit once and reduce the whole result in a
            // single pass.
            rstDataSet = calculate(start, limit);
            rstDataSet = rstDataSet.addField("1", "REPORT_COUNT_FIELD");
            // 非聚合指标处理
            if (!nonAggregateIndexFieldList.isEmpty()) {
                rstDataSet = rstDataSet.map(new NonAggIndexMapFunctionAlgo(calculateInfo, rstDataSet.getRowMeta(), getComplexObjContext()));
            }
        }
        this.setTotalCal(false);
        if (rstDataSet == null) {
            // Only reached if no batch path assigned a data set; the branches above always set
            // one, so this is a guard.
            throw new KDBizException("total Calculate error");
        }
        // Final grouping reduce over either the raw rows or the union of per-batch partial totals.
        return rstDataSet.reduceGroup(new TotalCalculateReduceGroupAlgo(rstDataSet.getRowMeta(), calculateInfo));
    }

    @Override
    public DataSet totalCalculate(int start, int limit) {
        //如果是虚拟实体走方法totalVirtualCalculate
        if (getComplexObjContext().getVirtualEntity()) {
            // Virtual entities have their own paging protocol and never take the counted
            // Algo/AlgoX choice below.
            return totalVirtualCalculate(start, limit);
        }

        // 非聚合指标
        List<NonAggregateIndexField> nonAggregateIndexFieldList = calculateInfo
                .getRowFieldListWithoutDp(true)
                .stream()
                .filter(reportField -> reportField instanceof NonAggregateIndexField)
                .map(obj -> (NonAggregateIndexField) obj)
                .collect(Collectors.toList());

        this.setTotalCal(true);
        DataSet rstDataSet = null;

        // Count stays null when subordinate orgs are included, or when the count fails or takes
        // longer than two seconds. A null count sends the work to AlgoX.
        Long count = null;
        // count查询使用kSQL，管理组织分组含下级查不出卡片数量
        if (calculateInfo.getAdminOrgSummaryInfo() == null || !calculateInfo.getAdminOrgSummaryInfo().getIncludeSubOrg()) {
            // The count runs on the shared pool, so a slow count query can be abandoned after the
            // timeout instead of blocking the total.
            Future<Long> submit = threadExeService.submit(() -> count(start, limit));
            try {
                count = submit.get(2, TimeUnit.SECONDS);
            } catch (Exception e) {
                LOGGER.error("CalculateAlgo totalCalculate submit.get timeout!", e);
            }
        }

        // 数量不超过阈值时使用algo计算，否则使用algox
        if (count != null && count <= totalCalUseAlgoxThreshold) {
            // Batched reading is used for unbounded requests and for pages larger than twice the
            // kSQL batch size. With a batch of 5000, a limit of 20000 exceeds 10000 and is
            // batched, while a limit of 8000 is read at once.
            if (limit < 0 || limit > getComplexObjContext().getkSqlCountBatch() * 2) {
                // Sorting is dropped while reading batches, since totals do not depend on order.
                // The list is copied first so it can be restored after the loop.
                List<SortFieldInfo> sortFieldInfoList = new ArrayList<>(getComplexObjContext().getSortFieldInfoList());
                getComplexObjContext().getSortFieldInfoList().clear();
                getComplexObjContext().setOrderBy("");
                // The batched loop reads from the first row until an empty batch, independent of
                // the start and limit passed in.
                int batchStart = 0;
                int batchLimit = 0;
                boolean doLoop = true;
                while (doLoop) {
                    // With a batch of 5000, the offsets run 0, 5000, 10000 and so on, because each
                    // round advances by the previous limit, which starts at 0.
                    batchStart += batchLimit;
                    batchLimit = getComplexObjContext().getkSqlCountBatch();
                    DataSet dataSet = calculate(batchStart, batchLimit);
                    // An empty batch ends the loop; its row meta is still used if no earlier batch
                    // produced data.
                    if (dataSet.hasNext()) {
                        dataSet = dataSet.addField("1", "REPORT_COUNT_FIELD");
                        if (!nonAggregateIndexFieldList.isEmpty()) {
                            dataSet = dataSet.map(new NonAggIndexMapFunctionAlgo(calculateInfo, dataSet.getRowMeta(), getComplexObjContext()));
                        }
                        dataSet = dataSet.reduceGroup(new TotalCalculateReduceGroupAlgo(dataSet.getRowMeta(), calculateInfo));
                        if (rstDataSet == null) {
                            rstDataSet = dataSet;
                        } else {
                            rstDataSet = rstDataSet.union(dataSet);
                        }
                    } else {
                        doLoop = false;
                        if (rstDataSet == null) {
                            DataSetBuilder dataSetBuilder = Algo.create("hrptmc.CalculateAlgo.totalCalculate").createDataSetBuilder(dataSet.getRowMeta());
                            rstDataSet = dataSetBuilder.build();
                        }
                    }
                }
                // Restores the sort settings cleared before the loop, so later calls on the shared
                // context sort as before.
                getComplexObjContext().setSortFieldInfoList(sortFieldInfoList);
            } else {
                // A small page is read and prepared in one pass; the reduce after the branch sums
                // it.
                rstDataSet = calculate(start, limit);
                rstDataSet = rstDataSet.addField("1", "REPORT_COUNT_FIELD");
                // 非聚合指标处理
                if (!nonAggregateIndexFieldList.isEmpty()) {
                    rstDataSet = rstDataSet.map(new NonAggIndexMapFunctionAlgo(calculateInfo, rstDataSet.getRowMeta(), getComplexObjContext()));
                }
            }
            this.setTotalCal(false);
            if (rstDataSet == null) {
                throw new KDBizException("total Calculate error");
            }
            // Both Algo paths end in the same grouping reduce, which sums single rows or per-batch
            // partial totals alike.
            return rstDataSet.reduceGroup(new TotalCalculateReduceGroupAlgo(rstDataSet.getRowMeta(), calculateInfo));
        }
        // Reached when the count is unknown or above the threshold. The AlgoX engine computes the
        // total for the same context and calculate info.
        CalculateAlgoX calculateAlgoX = CalculateAlgoXFactory.getCalculate(getComplexObjContext(),
                getCalculateInfo());
        return calculateAlgoX.totalCalculate(start, limit);
    }

    /**
     * 获取报表数据
     *
     * @param start 起始行
     * @param limit 限制行数
     * @return 报表数据
     */
    protected DataSet getData(int start, int limit) {
        // Starts a nested timing section; the logCost calls below record the query and handler
        // stages under it.
        calculateInfo.getCostTimeHelper().nestedStart(false);
        DataSet dataSet;
        // 数据源报表数值全部查询，行列维度、报表计算
        if (start < 0 && limit < 0) {
            dataSet = getReportQueryPlan().queryDataSet();
        } else {
            dataSet = getReportQueryPlan().queryDataSet(start, limit);
        }
        // 只有行维度，StoreHandler不生效
        if (getComplexObjContext().getSortFieldInfoList().isEmpty() && hasOrderIdx(dataSet)) {
            dataSet = dataSet.removeFields(new String[]{"rptdbsortidx"});
        }
        // Records whether the sort index survived, so later steps know which ordering applies.
        calculateInfo.setHasOrderIdx(hasOrderIdx(dataSet));
        calculateInfo.getCostTimeHelper().logCost("Algo_getData", true, "Algo_getData");

        ReportCalculateHandler.Builder builder = new ReportCalculateHandler.Builder();
        // The admin-org handler runs before the preset-index handler, so preset indexes see the
        // org-adjusted rows.
        builder.addHandler(new AdminOrgHandler(calculateInfo, false))
                .addHandler(new PresetIndexHandler(calculateInfo, false));
        dataSet = builder.build().doHandler(dataSet);

        calculateInfo.getCostTimeHelper().logCost("Algo_PresetIndexHandler", "Algo_PresetIndexHandler");

        //指标及列维度字段重命名 适配报表汇总结果根据id显示明细
        return adaptReport(dataSet);
    }

    /**
     * Keeps data set columns, in their existing order, whose names are a row or column unique key
     * or alias, plus the sort index column; other columns are left out of the list.
     */
    protected String[] getAllFieldName(DataSet dataSet) {
        Set<String> fieldAlias = getAllSelField();
        List<String> rstFieldAlias = new ArrayList<>();
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        for (String fieldName : fieldNames) {
            if (fieldAlias.contains(fieldName)) {
                rstFieldAlias.add(fieldName);
            }
            if (fieldName.equals("rptdbsortidx")) {
                rstFieldAlias.add(fieldName);
            }
        }
        return rstFieldAlias.toArray(new String[0]);
    }

    /**
     * Collects both unique keys and aliases of all row and column fields, so either spelling of a
     * field name matches.
     */
    protected Set<String> getAllSelField() {
        Set<String> fieldAlias = new HashSet<>(16);
        List<ReportField> rowFieldList = calculateInfo.getRowFieldList();
        List<ReportField> columnFieldList = calculateInfo.getColumnFieldList();
        for (ReportField reportField : rowFieldList) {
            String fieldUniqueKey = reportField.getUniqueKey();
            fieldAlias.add(fieldUniqueKey);
            fieldAlias.add(reportField.getFieldAlias());
        }
        for (ReportField reportField : columnFieldList) {
            String fieldUniqueKey = reportField.getUniqueKey();
            fieldAlias.add(fieldUniqueKey);
            fieldAlias.add(reportField.getFieldAlias());
        }
        return fieldAlias;
    }

    /**
     * 获取行列所有维度值
     *
     * @param latitudeFieldList 维度字段
     * @return 行列维度值
     */
    protected List<Map<String, Object>> queryLatitudeValList(List<ReportField> latitudeFieldList) {

        // 查询行列维度所有组合去重值
        List<Map<String, DimensionData>> columnListMap = queryColumnListMap(latitudeFieldList);

        // 若传入的列维度为空，不需要补零值--报表列维度可为空
        ColumnAllValueHelper columnValueHelper = new ColumnAllValueHelper(getComplexObjContext(), latitudeFieldList);
        // Completes the queried combinations into the full set of dimension values; as the comment
        // above says, an empty column list needs no zero padding.
        List<Map<String, DimensionData>> allDimValue = columnValueHelper.getAllDimensionData(columnListMap);
        // 列维度排序--需要排序分组汇总
        List<ReportField> sortFields = ParseUtils.getSortFields(latitudeFieldList);
        // Sorting only happens when some dimension field carries a sort setting; otherwise the
        // helper's order is kept.
        if (!sortFields.isEmpty()) {
            allDimValue.sort(new DimComparator(sortFields));
        }
        return ColumnAllValueHelper.convertToObjMapList(allDimValue);
    }

    /**
     * 替换字段名称
     *
     * @param dataSet 数据集合
     * @return 数据集合
     */
    protected DataSet adaptReport(DataSet dataSet) {
        // 所有维度、指标字段
        List<ReportField> needCopyFieldList = new ArrayList<>();

        // Only fields whose alias differs from their unique key need a copied column; fields where
        // the two match already carry the right name.
        List<ReportField> rowFieldList = calculateInfo.getRowFieldList();
        for (ReportField reportField : rowFieldList) {
            String fieldAlias = reportField.getFieldAlias();
            String fieldUniqueKey = reportField.getUniqueKey();
            if (!fieldAlias.equals(fieldUniqueKey)) {
                needCopyFieldList.add(reportField);
            }
        }
        // Column fields are taken without the Dp variants, unlike the row fields above.
        List<ReportField> columnFieldList = calculateInfo.getColumnFieldListWithoutDp();
        for (ReportField reportField : columnFieldList) {
            String fieldAlias = reportField.getFieldAlias();
            String fieldUniqueKey = reportField.getUniqueKey();
            if (!fieldAlias.equals(fieldUniqueKey)) {
                needCopyFieldList.add(reportField);
            }
        }
        // The list of names is built before mapping, so the map function sees the columns as they
        // were on input.
        String[] allFieldName = getAllFieldName(dataSet);
        // With aliasing on, the map function also receives the bi-map so output columns get the
        // generated hrptmcdsa_N names.
        if (dsAliasEnable) {
            return dataSet.map(new CopyFieldMapFunction(needCopyFieldList, allFieldName, dataSet.getRowMeta(), fieldBiMap)).copy();
        } else {
            return dataSet.map(new CopyFieldMapFunction(needCopyFieldList, allFieldName, dataSet.getRowMeta())).copy();
        }
    }

    /**
     * 重命名字段名称
     *
     * @param dataSet 数据集合
     * @return 数据集合
     */
    protected DataSet renewFieldName(DataSet dataSet) {
        // The inverse maps generated aliases back to unique keys, for example hrptmcdsa_1 back to
        // the first row field's key.
        Map<String, String> inverse = fieldBiMap.inverse();

        // 删除索引字段
        if (hasOrderIdx(dataSet)) {
            dataSet = dataSet.removeFields(new String[]{"rptdbsortidx"});
        }

        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        List<String> customSortFields = new ArrayList<>(10);
        for (String fieldName : fieldNames) {
            // Columns ending in _customsort are the position columns added by fillCustomSort; they
            // are dropped once ordering is done.
            if (fieldName.endsWith("_customsort")) {
                customSortFields.add(fieldName);
            }
        }

        if (!customSortFields.isEmpty()) {
            dataSet = dataSet.removeFields(customSortFields.toArray(new String[0]));
        }
        RowMeta rowMeta = dataSet.getRowMeta();
        return dataSet.map(new ReplaceFieldMapFunction(inverse, rowMeta));
    }

    /**
     * 结果集排序，有新排序字段值，则全部按此排序否则据二次排序规则排序
     *
     * @param dataSet 数据集合
     * @return 排序后的数据集合
     */
    protected DataSet reOrder(DataSet dataSet) {

        // A surviving sort index from the source query takes precedence over every per-field sort
        // setting.
        if (hasOrderIdx(dataSet)) {
            LOGGER.info("CalculateAlgo dataset order-by sortindex");
            return dataSet.orderBy(new String[]{"rptdbsortidx"});
        }
        LOGGER.info("CalculateAlgo dataset order-by quadraticOrder");
        return quadraticOrder(dataSet);
    }

    /**
     * Looks the column up by name, with false as the second argument to getField; a missing column
     * yields null and therefore false.
     */
    protected boolean hasOrderIdx(DataSet dataSet) {
        Field sortRowField = dataSet.getRowMeta().getField("rptdbsortidx", false);
        return sortRowField != null;
    }

    private DataSet quadraticOrder(DataSet dataSet) {
        //排序屏蔽行转列字段
        Set<String> transLatitude = new HashSet<>(16);
        // Transposed fields are excluded from row ordering, because after transposition their
        // values become columns.
        List<TransposeConfigInfo> transposeConfigInfoList = calculateInfo.getTransposeConfigInfoList();
        if (transposeConfigInfoList != null && transposeConfigInfoList.size() > 0) {
            transposeConfigInfoList.forEach(tr -> {
                transLatitude.addAll(tr.getTransposeFieldUniKeyList());
            });
        }
        //过滤行维度
        List<ReportField> latitudeFields = ReportFieldDivideHelper.getRowLatitudeFields(calculateInfo, transLatitude);
        //填充自定义排序
        dataSet = fillCustomSort(dataSet, latitudeFields);
        // Order terms follow the order of the row fields, so earlier fields are the primary sort
        // keys.
        List<String> orderList = new ArrayList<>(10);
        for (ReportField reportField : latitudeFields) {
            //非行转列fieldAlias是行字段，行转列是指标或者列维度
            String alias = fieldBiMap.get(reportField.getUniqueKey());
            // Fields with no sort setting, or with the NONE setting, add no order term.
            if (HRStringUtils.isEmpty(reportField.getSortord()) || SortEnum.NONE.getValue().equals(reportField.getSortord())) {
                continue;
            }

            //选择了自定义排序的字段按拼接_customsort的字段升序，否则按别名及字段排序方式
            if (SortEnum.CUSTOM.getValue().equals(reportField.getSortord())) {
                // A custom sort orders by the position column that fillCustomSort joined in. For
                // example, hrptmcdsa_2_customsort asc lists values in their configured order.
                orderList.add(alias + "_customsort" + " asc");
            } else {
                // Other sort settings are appended as given, for example hrptmcdsa_2 desc.
                orderList.add(alias + " " + reportField.getSortord());
            }
        }
        // With no order terms the data set is returned unchanged, so its existing order is kept.
        if (orderList.size() > 0) {
            return dataSet.orderBy(orderList.toArray(new String[0]));
        } else {
            return dataSet;
        }
    }

    /**
     * algo任务，填充行字段自定义排序字段
     *
     * @param dataSet 数据集合
     * @param rowFieldList 行维度字段
     * @return 带自定义排序字段的数据集合
     */
    @ExcludeFromJacocoGeneratedReport
    private DataSet fillCustomSort(DataSet dataSet, List<ReportField> rowFieldList) {
        // Only row fields set to custom sort get a position column; if there are none, the data
        // set is returned untouched.
        List<ReportField> customSortRow = rowFieldList.stream().filter(rpt -> SortEnum.CUSTOM.getValue().equals(rpt.getSortord())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(customSortRow)) {
            return dataSet;
        }

        // The select list grows by one position column per custom field, so each join keeps the
        // columns added by earlier joins.
        List<String> fieldNameList = new ArrayList<>(Arrays.asList(dataSet.getRowMeta().getFieldNames()));
        for (ReportField reportField : customSortRow) {
            // 排序信息
            CustomSortInfo customSort = reportField.getCustomSort();
            // 自定义排序fieldtype为editorMode控制方式，维度字段fieldtype对应ReportField#getFieldComplexType
            String fieldType = customSort.getFieldType();
            // join 条件两边保持一致的数据类型
            // 排序字段名为 别名_customsort，避免与原字段同名
            Field[] fields = new Field[2];

            // The join key is the field's generated alias, which is the column name in the aliased
            // data set.
            String joinAlias = fieldBiMap.get(reportField.getUniqueKey());
            fieldNameList.add(joinAlias + "_customsort");
            fields[0] = new Field(joinAlias, AlgoDataTypeTransUtil.getDataType(reportField.getFieldType()));
            // The position column is an integer. Rows whose value has no configured position get
            // null in it after the left join.
            fields[1] = new Field(joinAlias + "_customsort", DataType.IntegerType, true);

            RowMeta rowMeta = new RowMeta(fields);
            DataSetBuilder builder = Algo.create("cu_sort_join").createDataSetBuilder(rowMeta);
            Map<String, String> dataMap = new HashMap<>(16);

            // For enum fields, the join value is the combo item's localized name looked up by item
            // value. Collectors.toMap throws if two items share a value. A field that is no combo
            // still gets its (empty) position column, which the select and the order by name.
            if ("enum".equals(fieldType)) {
                String entityNumber = customSort.getEntityNumber();
                String field = customSort.getField();
                DynamicProperty property = EntityMetadataCache.getDataEntityType(entityNumber).getProperty(field);
                if (property instanceof ComboProp) {
                    List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
                    dataMap = comboItems.stream().collect(Collectors.toMap(ValueMapItem::getValue, combo -> combo.getName().getLocaleValue()));
                }
            } else {
                String entityNumber = customSort.getEntityNumber();
                String field = customSort.getField();
                // 获取映射map<id, 排序字段值>
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
                // Builds a map from each record id to the value of the configured sort field, read
                // as a string.
                DataSet baseData = serviceHelper.queryDataSet("kd.hr.hrptmc.business.repcalculate.algo.CalculateAlgo_" + entityNumber, "id," + field);
                for (Row row : baseData) {
                    String id = row.getString("id");
                    String sortField = row.getString(field);
                    dataMap.put(id, sortField);
                }
            }

            // The configured values are ids or combo values in the order the user set; their index
            // becomes the sort position.
            List<String> valueList = customSort.getValue();

            Set<String> cacheVal = new HashSet<>(valueList.size());
            // Positions are the indexes into the configured list. If values a, b, c map to display
            // texts HR, IT, HR, the rows built are (HR, 0) and (IT, 1), and c is skipped.
            for (int i = 0; i < valueList.size(); i++) {
                //添加自定义排序字段，重复值只保留首次出现的位置
                String joinData = dataMap.get(valueList.get(i));
                if (cacheVal.contains(joinData)) {
                    continue;
                }
                Object[] row = new Object[]{joinData, i};
                cacheVal.add(joinData);
                builder.append(row);
            }
            cacheVal.clear();

            DataSet sortDataset = builder.build();

            // Left join on the alias keeps every data row, whether or not it matches, and appends
            // its position column.
            dataSet = dataSet.leftJoin(sortDataset).on(joinAlias, joinAlias).select(fieldNameList.toArray(new String[0])).finish();

        }
        return dataSet;
    }


    /**
     * 查询列维表的所有唯一值
     *
     * @param fieldList 列字段
     */
    protected List<Map<String, DimensionData>> queryColumnListMap(List<ReportField> fieldList) {
        // 此处fieldList包含所有行列指标字段
        Optional<ReportField> hasTransPositNamesField = fieldList.stream()
                .filter(field -> field instanceof LatitudeField && !((LatitudeField) field).getTransPositionNames().isEmpty())
                .findAny();
        //获取去重后的分页列维表字段集合后处理字段排序方式
        List<ReportField> afterSortFields = SortFieldUtil.resetDepSortField(fieldList);
        // Builds a separate grouped query context over the sorted fields, so dimension values are
        // read independently of the main row query.
        HRComplexObjContext columnGroupFieldQueryCont = genColumnFieldQueryContext(afterSortFields, getComplexObjContext());
        //去重后的列维表字段集合，查询列维表字段。报表计算在计算前已经完成了分页相关的处理
        List<Map<String, DimensionData>> result = Lists.newArrayListWithCapacity(10);
        // An empty field list skips the query and leaves an empty, mutable result list.
        if (!afterSortFields.isEmpty()) {
            // 列维度为空的情况跳过查询列维度值,返回map为空的集合
            IReportQueryPlan dimKSqlQueryPlan;
            // Virtual entities take precedence over ES, and kSQL is used when neither applies.
            if (getComplexObjContext().getVirtualEntity()) {
                //虚拟实体使用service查询
                dimKSqlQueryPlan = new ReportQueryPlanByService(columnGroupFieldQueryCont);
            } else if (getComplexObjContext().isEsQuery()) {
                // ES查询
                dimKSqlQueryPlan = new ReportQueryPlanByEs(columnGroupFieldQueryCont);
            } else {
                // kSQL查询
                dimKSqlQueryPlan = ReportQueryPlanProxyFactory.getProxyInstance(new ReportQueryPlanByKSql(columnGroupFieldQueryCont));
            }

            // 查询列维度指标值
            result = dimKSqlQueryPlan.queryDimensionData();
        }
        // 如果是行转列，需要使用固定排序的列值代替查询结果
        List<Map<String, DimensionData>> finalResult = result;
        // The result list is emptied first, so the loop over it does nothing and every
        // transposition name becomes a new map keyed by the field alias. For example, names A and
        // B give two maps, one holding A and one holding B.
        hasTransPositNamesField.ifPresent(hasField -> {
            finalResult.clear();
            List<Object> transPositionNames = ((LatitudeField) hasField).getTransPositionNames();
            int index = 0;
            for (Map<String, DimensionData> map : finalResult) {
                if (index >= transPositionNames.size()) {
                    break;
                }
                // Each name is used both as value and as display value, with the boolean false and
                // a null last argument.
                map.put(hasField.getFieldAlias(), new DimensionData(transPositionNames.get(index), transPositionNames.get(index), false, null));
                index++;
            }
            if (index < transPositionNames.size()) {
                for (int i = index; i < transPositionNames.size(); i++) {
                    Map<String, DimensionData> map = new HashMap<>(16);
                    map.put(hasField.getFieldAlias(), new DimensionData(transPositionNames.get(i), transPositionNames.get(i), false, null));
                    finalResult.add(map);
                }
            }
        });


        // Returns the same list object as finalResult, so any replacement by transposition names
        // is included.
        return result;

    }

    /**
     * 生成查询列字段的Context，将列字段作为复杂对象查询字段
     *
     * @param columnFieldList 列字段
     * @return 查询列字段的Context
     */
    private HRComplexObjContext genColumnFieldQueryContext(List<ReportField> columnFieldList, final HRComplexObjContext originalCompObj) {
        // Any field with a field sort switches the field list to the Dp variant.
        boolean hasFieldSort = columnFieldList.stream().anyMatch((reportField1) -> reportField1.getFieldSort() != null);
        List<ReportField> newColFieldList = Lists.newArrayListWithExpectedSize(columnFieldList.size() * 2);
        Set<String> latitudeUKs = columnFieldList.stream().filter(rpt -> rpt instanceof LatitudeField)
                .map(ReportField::getFieldAlias).collect(Collectors.toSet());
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        Map<String, Integer> pkIdIndexMap = Maps.newHashMapWithExpectedSize(columnFieldList.size());
        //添加列字段和主附表自定义字段对应的id
        for (ReportField reportField : columnFieldList) {
            // User-defined sort fields get their base data id field added just before them, so the
            // dimension query also returns the ids the sort needs.
            if (SortFieldInfo.SORTORD_USER_DEFINED.equals(reportField.getSortord())) {
                ReportFieldUtils.addBaseDataIdField(reportField, mainEntityTypeUtil, latitudeUKs, newColFieldList, pkIdIndexMap);
            }
            newColFieldList.add(reportField);
        }
        // The new context copies filters, joins, entity, ES and sort-value settings from the
        // original, so dimension values come from the same filtered source.
        HRComplexObjContext dimCompObj = new HRComplexObjContext();
        dimCompObj.setQfilterList(originalCompObj.getQfilterList());
        dimCompObj.setJoinRelationList(originalCompObj.getJoinRelationList());
        dimCompObj.setEntityTable(originalCompObj.getEntityTable());
        dimCompObj.setEntityNumber(originalCompObj.getEntityNumber());
        dimCompObj.setTransferField(originalCompObj.isTransferField());
        dimCompObj.setDataExtractQuery(originalCompObj.isDataExtractQuery());
        dimCompObj.setEsQuery(originalCompObj.isEsQuery());
        dimCompObj.setEsIndex(originalCompObj.getEsIndex());
        dimCompObj.setObjSortValueMap(originalCompObj.getObjSortValueMap());
        dimCompObj.setAfterKeyMap(originalCompObj.getAfterKeyMap());
        List<HRComplexObjFieldInfo> fieldInfoList;
        if (hasFieldSort) {
            fieldInfoList = ReportFieldDivideHelper.getComplexObjLatitudeFieldListWithDp(newColFieldList, null);
        } else {
            fieldInfoList = ReportFieldDivideHelper.getComplexObjLatitudeFieldList(newColFieldList, null);
        }
        dimCompObj.setComplexObjFieldInfoList(fieldInfoList);
        // The same field list is used for both selection and grouping, so each combination of
        // field values is returned once.
        dimCompObj.setGroupFieldList(fieldInfoList);
        dimCompObj.setQueryMode("2");
        // 虚拟实体特殊处理
        if (originalCompObj.getVirtualEntity()) {
            // For virtual entities the query parameters are copied with BeanUtils before their
            // column dimension list is set, instead of setting it on the object taken from the
            // original context. A failed copy is rethrown unchecked.
            dimCompObj.setVirtualEntity(originalCompObj.getVirtualEntity());
            dimCompObj.setVirtualEntityQueryService(originalCompObj.getVirtualEntityQueryService());
            //复制originalCompObj的参数
            VirtualEntityQueryParamInfo virtualEntityQueryParamInfo = new VirtualEntityQueryParamInfo();
            try {
                BeanUtils.copyProperties(virtualEntityQueryParamInfo, originalCompObj.getVirtualEntityQueryParamInfo());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            //拼装列维度字段
            List<VirtualFieldInfo> columnDimensionList = new ArrayList<>(10);
            for (HRComplexObjFieldInfo complexObjFieldInfo : fieldInfoList) {
                // Each dimension field is described by its alias, full path and data type. It
                // counts as a common field only when it has a non-empty full path.
                VirtualFieldInfo virtualFieldInfo = new VirtualFieldInfo(0L, complexObjFieldInfo.getAlias(), "");
                virtualFieldInfo.setFieldPath(complexObjFieldInfo.getFullPath());
                virtualFieldInfo.setFieldValueType(complexObjFieldInfo.getDataType());
                virtualFieldInfo.setVirtualEntityId(String.valueOf(virtualEntityQueryParamInfo.getVirtualEntityInfo().getId()));
                virtualFieldInfo.setCommonField(HRStringUtils.isNotEmpty(complexObjFieldInfo.getFullPath()));

                columnDimensionList.add(virtualFieldInfo);

            }

            virtualEntityQueryParamInfo.setColumnDimensionList(columnDimensionList);

            //查询列维表去重
            dimCompObj.setDistinct(true);
            //赋值给dimCompObj
            dimCompObj.setVirtualEntityQueryParamInfo(virtualEntityQueryParamInfo);
        }
        // 接收排序信息
        SortFieldUtil.initSortField(dimCompObj, newColFieldList, calculateInfo.getReportId());
        if (originalCompObj.getVirtualEntity()) { // 如果是虚拟实体必须要封装排序
            // The LinkedHashMap keeps the sort fields in the order initSortField produced, so the
            // virtual query sorts keys in that priority.
            LinkedHashMap<String, String> colSortFieldsMap = new LinkedHashMap<>(16);
            List<SortFieldInfo> sortFieldInfoList = dimCompObj.getSortFieldInfoList();
            for (SortFieldInfo sortFieldInfo : sortFieldInfoList) {
                colSortFieldsMap.put(sortFieldInfo.getFieldAlias(), sortFieldInfo.getSortord());
            }
            dimCompObj.getVirtualEntityQueryParamInfo().setSortFieldsMap(colSortFieldsMap);
        }

        return dimCompObj;
    }

    @ExcludeFromJacocoGeneratedReport
    private HRComplexObjContext genVrEntityColumnFieldQueryContext(List<ReportField> columnFieldList,
                                                                   HRComplexObjContext originalCompObj) {
        // Builds a virtual-entity dimension context with transfer fields turned off, reading the
        // query parameters from the original context.
        HRComplexObjContext dimCompObj = new HRComplexObjContext();
        dimCompObj.setQfilterList(originalCompObj.getQfilterList());
        dimCompObj.setJoinRelationList(originalCompObj.getJoinRelationList());
        dimCompObj.setEntityTable(originalCompObj.getEntityTable());
        dimCompObj.setEntityNumber(originalCompObj.getEntityNumber());
        dimCompObj.setVirtualEntity(Boolean.TRUE);
        dimCompObj.setTransferField(false);
        dimCompObj.setVirtualEntityQueryService(originalCompObj.getVirtualEntityQueryService());

        VirtualEntityQueryParamInfo virtualEntityQueryParamInfo = originalCompObj.getVirtualEntityQueryParamInfo();

        List<HRComplexObjFieldInfo> fieldInfoList = ReportFieldDivideHelper.getComplexObjLatitudeFieldList(columnFieldList, null);
        dimCompObj.setComplexObjFieldInfoList(fieldInfoList);
        dimCompObj.setGroupFieldList(fieldInfoList);
        dimCompObj.setQueryMode("2");

        // Fields are indexed by alias; when two share an alias the first one is kept.
        Map<String, ReportField> reportFieldMap = columnFieldList.stream().collect(Collectors.toMap(ReportField::getFieldAlias, field -> field, (x, y) -> x));

        // 拼装列维度字段
        List<VirtualFieldInfo> virtualFieldInfoList = new ArrayList<>(fieldInfoList.size());
        for (HRComplexObjFieldInfo complexObjFieldInfo : fieldInfoList) {
            VirtualFieldInfo virtualFieldInfo = new VirtualFieldInfo(0L, complexObjFieldInfo.getAlias(), "");
            virtualFieldInfo.setFieldPath(complexObjFieldInfo.getFullPath());
            virtualFieldInfo.setFieldValueType(complexObjFieldInfo.getDataType());
            virtualFieldInfo.setVirtualEntityId(String.valueOf(virtualEntityQueryParamInfo.getVirtualEntityInfo().getId()));
            virtualFieldInfo.setCommonField(HRStringUtils.isNotEmpty(complexObjFieldInfo.getFullPath()));
            ReportField reportField = reportFieldMap.get(complexObjFieldInfo.getAlias());
            // Only entity property fields supply a control type and complex type for the virtual
            // field.
            if (reportField instanceof EntityPropField) {
                virtualFieldInfo.setControlType(((EntityPropField) reportField).getFieldControlType());
                virtualFieldInfo.setComplexType(((EntityPropField) reportField).getFieldComplexType());
            }
            virtualFieldInfoList.add(virtualFieldInfo);
        }
        //赋值给dimCompObj
        virtualEntityQueryParamInfo.setColumnDimensionList(virtualFieldInfoList);
        dimCompObj.setVirtualEntityQueryParamInfo(virtualEntityQueryParamInfo);

        // The order-by string is the aliases joined with commas, for example a,b for two fields.
        String orderBy = fieldInfoList.stream().map(HRComplexObjFieldInfo::getAlias).collect(Collectors.joining(","));
        dimCompObj.setOrderBy(orderBy);

        return dimCompObj;
    }


    /**
     * Aliases are numbered row fields first, then column fields. For example, row keys r1, r2 and
     * column key c1 get hrptmcdsa_1, _2 and _3.
     */
    private void initFieldBiMap(ReportCalculateInfo calculateInfo) {
        int index = 0;
        List<ReportField> rowFieldList = calculateInfo.getRowFieldList();
        for (ReportField reportField : rowFieldList) {
            // A repeated unique key is mapped again and uses up another number; the later alias
            // replaces the earlier one.
            fieldBiMap.put(reportField.getUniqueKey(), "hrptmcdsa_" + (++index));
        }

        List<ReportField> columnFieldList = calculateInfo.getColumnFieldList();
        for (ReportField reportField : columnFieldList) {
            fieldBiMap.put(reportField.getUniqueKey(), "hrptmcdsa_" + (++index));
        }
        // 字段别名与uniqueKey不同时，别名也需要单独映射，避免名称重复
        for (ReportField reportField : rowFieldList) {
            String fieldAlias = fieldBiMap.get(reportField.getFieldAlias());
            if (HRStringUtils.isEmpty(fieldAlias)) {
                fieldBiMap.put(reportField.getFieldAlias(), "hrptmcdsa_" + (++index));
            }
        }
        for (ReportField reportField : columnFieldList) {
            String fieldAlias = fieldBiMap.get(reportField.getFieldAlias());
            if (HRStringUtils.isEmpty(fieldAlias)) {
                fieldBiMap.put(reportField.getFieldAlias(), "hrptmcdsa_" + (++index));
            }
        }
        // The sort index is mapped to itself, so renaming passes it through unchanged.
        fieldBiMap.put("rptdbsortidx", "rptdbsortidx");
        // Records the last number handed out as a string, for example 3 after three aliases, so
        // code that adds fields later can continue the numbering.
        fieldBiMap.put("increment", String.valueOf(index));

    }

    /**
     * Subordinate-org inclusion applies only when it is requested and the org is not shown as a
     * tree.
     */
    protected boolean isAdminOrgIncludeSub() {
        AdminOrgSummaryInfo adminOrgSummaryInfo = calculateInfo.getAdminOrgSummaryInfo();
        return adminOrgSummaryInfo != null && !adminOrgSummaryInfo.getTreeShow() && adminOrgSummaryInfo.getIncludeSubOrg();
    }

    protected boolean notOnlyGroupByOrg() {
        AdminOrgSummaryInfo adminOrgSummaryInfo = calculateInfo.getAdminOrgSummaryInfo();
        // When subordinate inclusion does not apply, this returns true before the summary info is
        // read, so a null info is never dereferenced.
        return !isAdminOrgIncludeSub() || !adminOrgSummaryInfo.isOnlyGroupOrg();
    }

    protected DataSet addAdminOrgIncludeSub(DataSet dataSet, AdminOrgSummaryInfo adminOrgSummaryInfo) {
        // 组织替换
        dataSet = dataSet.map(new ReplaceFieldMapFunction(fieldBiMap.inverse(), dataSet.getRowMeta()));

        // A non-null, non-zero report id keys the AlgoX job by report; otherwise the job is keyed
        // by the analysis object relation id.
        String algoXJobKey = calculateInfo.getReportId() != null && calculateInfo.getReportId() != 0
                ? AlgoxJobKeyHelper.getRepAlgoxJobKeyByReportmanage(calculateInfo.getReportId())
                : AlgoxJobKeyHelper.getRepAlgoxJobKeyByAnalyseObject(calculateInfo.getAnObjRelId());
        String SESSION_JOB_NAME = "HR_REPORT_ADMIN_ORG_GROUP_ALGO_SUB_";
        String SESSION_JOB_TITLE = "HR_REPORT_ADMIN_ORG_GROUP_TITLE_ALGO_SUB_";
        String traceId = TraceIdUtil.getCurrentTraceIdString();
        // Adding the trace id to the session name and title keeps concurrent requests for the same
        // report apart.
        JobSession session = AlgoX.createSession(SESSION_JOB_NAME
                + algoXJobKey + "_" + traceId, SESSION_JOB_TITLE + algoXJobKey + "_" + traceId);

        // 去除重复字段
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        Set<String> fieldNameSet = Sets.newHashSet(fieldNames);
        // Duplicate column names are removed before the data set is handed to AlgoX. Building the
        // select list from a HashSet can change the column order.
        if (fieldNameSet.size() != fieldNames.length) {
            dataSet = dataSet.select(Sets.newHashSet(fieldNames).toArray(new String[0]));
        }

        DataSetX dataSetX = session.fromInput(new DataSetInput(dataSet));
        // 没有组织长编码字段时补充组织长编码
        int fieldIndex = dataSetX.getRowMeta().getFieldIndex("ROW_FIELD_ADMIN_ORG_LONG_NUMBER", false);
        DataSetX newResultDataSetX = dataSetX;
        RowMeta newRowMeta = dataSetX.getRowMeta();
        // When the long number column is missing it is added, and both org helper columns are
        // mapped to themselves in the bi-map so later renaming keeps their names.
        if (fieldIndex < 0) {
            newResultDataSetX = dataSetX.map(new AdminOrgLongNumberMapFunction(adminOrgSummaryInfo, dataSetX.getRowMeta()));
            newRowMeta = newResultDataSetX.getRowMeta();
            fieldBiMap.put("ROW_FIELD_ADMIN_ORG_ORIGINAL_ID", "ROW_FIELD_ADMIN_ORG_ORIGINAL_ID");
            fieldBiMap.put("ROW_FIELD_ADMIN_ORG_LONG_NUMBER", "ROW_FIELD_ADMIN_ORG_LONG_NUMBER");
        }

        // The flat map expands org rows to their subordinates; it is skipped when the summary info
        // says this has already been done.
        if (!adminOrgSummaryInfo.getHasDoneFlatMap()) {
            newResultDataSetX = newResultDataSetX
                    .flatMap(new AdminOrgFlatMapFunction(adminOrgSummaryInfo, newRowMeta, calculateInfo.getStoreFieldMapList()));
        }
        // The output id is taken before commit, so the result can be read back from the session
        // after the job finishes.
        DataSetOutput output = new DataSetOutput(newResultDataSetX.getRowMeta());
        String id = output.getId();
        newResultDataSetX.output(output);
        // Commit runs the job and waits up to 600 seconds for it.
        session.commit(600, TimeUnit.SECONDS); // 最多等待10分钟
        dataSet = session.readDataSet(id); //取回结果
        // The rows coming back carry unique-key names again, so the aliases are reapplied before
        // returning.
        return adaptReport(dataSet);
    }

    /**
     * 是否虚拟实体分页查询
     *
     * @param virtualEntityQueryParamInfo 参数信息
     * @return 是否分页查询
     */
    @ExcludeFromJacocoGeneratedReport
    public boolean isVirSummaryBatch(VirtualEntityQueryParamInfo virtualEntityQueryParamInfo) {
        // 分页模式
        if (virtualEntityQueryParamInfo != null && virtualEntityQueryParamInfo.getSummaryQueryParamInfo() != null
                && virtualEntityQueryParamInfo.getSummaryQueryParamInfo().isSummaryQueryByBatch()) {
            return true;
        }
        return false;
    }

    @ExcludeFromJacocoGeneratedReport
    private void printDataSet(DataSet dataSet, String tag) {
        int index = 0;
        LOGGER.info("print_out_{},head:{}", tag, Arrays.toString(dataSet.getRowMeta().getFieldNames()));
        while (dataSet.hasNext()) {
            LOGGER.info("print_out_{},detail:{}", tag, dataSet.next().toString());
            index++;
        }
        LOGGER.info("print_out_{},count:{}", tag, index);
    }

}
