/*
 * Runs a report calculation and post-processes its result into the final dataset. calculate
 * obtains a CalculateContext, reusing the one held in globalContext, and may route to the AlgoX
 * engine when the row count is too large. It passes the raw result through a handler chain, drops
 * dependency-only columns and lets report plugins replace the dataset. Column-name index suffixes
 * are stripped last. count and totalCalculate each build their own CalculateContext: count gives
 * the row total that the routing decision uses, and totalCalculate works on a property copy of the
 * report info.
 */
package kd.hr.hrptmc.business.repcalculate;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.xdb.QueryTimeout;
import kd.hr.hbp.business.extpoint.report.cal.IReportCustomCalPlugin;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repcalculate.algo.CalculateAlgo;
import kd.hr.hrptmc.business.repcalculate.algo.ReportFieldDivideHelper;
import kd.hr.hrptmc.business.repcalculate.algox.CalculateAlgoX;
import kd.hr.hrptmc.business.repcalculate.algox.CalculateAlgoXFactory;
import kd.hr.hrptmc.business.repcalculate.func.algo.RemoveIndexSuffixFunction;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repcalculate.org.handler.AdminOrgGroupHandler;
import kd.hr.hrptmc.business.repcalculate.org.handler.AdminOrgLatitudeReduceHandler;
import kd.hr.hrptmc.business.repcalculate.utils.ReportFieldMethodInvokeUtil;
import kd.hr.hrptmc.business.repcalculate.utils.ReportFieldUtils;
import kd.hr.hrptmc.business.repdesign.field.AggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.LatitudeField;
import kd.hr.hrptmc.business.repdesign.field.NonAggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.PresetIndexField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.TransposeConfigInfo;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;

public class RepCalculateService {

    private static final Log LOGGER = LogFactory.getLog(RepCalculateService.class);

    /**
     * Static pool shared by every instance with two threads; mayBeCalculateByAlgox submits row
     * counts to it so the wait can be bounded by a timeout.
     */
    private static final ExecutorService threadExeService = ThreadPools.newExecutorService("RepCalculateServicePool", 2);

    /**
     * Row-count threshold for routing: a count of exactly 1,000,000 stays on Algo, and 1,000,001
     * goes to AlgoX.
     */
    private int algoMaxDataSize = 1000000;

    private final ReportCalculateInfo calculateInfo;

    /**
     * Either injected or created on the first calculate call and then reused by later calls on
     * this instance, so repeated calls share one context.
     */
    private CalculateContext globalContext = null;

    public RepCalculateService(ReportCalculateInfo calculateInfo) {
        this.calculateInfo = calculateInfo;
    }

    public RepCalculateService(ReportCalculateInfo calculateInfo, CalculateContext globalContext) {
        this.calculateInfo = calculateInfo;
        this.globalContext = globalContext;
    }

    /**
     * 报表计算
     */
    public DataSet calculate(int start, int limit) {

        // Parameters start and limit go to the calculator and to the org handlers for paging. The
        // stages below are timed, and each later logCost call records the time since this nested
        // start.
        calculateInfo.getCostTimeHelper().nestedStart(false);

        LOGGER.info("[repcalculate] calculate param[start:{}, limit:{}, calculateInfo:{}]", start, limit, calculateInfo);

        CalculateContext calculateContext;
        if (globalContext != null) {
            calculateContext = globalContext;
        } else {
            // 构建计算上下文
            calculateContext = new CalculateContext(this.calculateInfo);
            // Stored so the next calculate call reuses this context instead of rebuilding it.
            globalContext = calculateContext;
        }
        LOGGER.info("[repcalculate] HRComplexObjContext:{}]",
            calculateContext.getComplexObjContext());

        // 因为多次调用计算会读取过程信息，清除一下
        calculateContext.getComplexObjContext().clearAlterAbleField();

        calculateInfo.getCostTimeHelper().logCost("buildCalculateContext", true, "buildCalculateContext");

        DataSet resultDataSet = null;
        try {
            // 需要按数据量路由时，先判断数据量再决定是否用algox计算
            if (calculateInfo.isRouteByBigData() && calculateContext.getCalculate() instanceof CalculateAlgo) {
                resultDataSet = mayBeCalculateByAlgox(calculateContext, start, limit);
            }
            // A null here means routing was skipped or the count was within the threshold, so the
            // normal Algo path runs.
            if (resultDataSet == null) {
                resultDataSet = calculateContext.calculate(start, limit);
            }

            calculateInfo.getCostTimeHelper().logCost("RepCalculateCost", true, "RepCalculateCost");

            // 有序处理列表
            ReportCalculateHandler.Builder builder = new ReportCalculateHandler.Builder();
            // Handlers run in the order added, and each gets the previous one's output. Paging is
            // applied only in the org-tree and latitude-reduce steps.
            ReportCalculateHandler calculateHandler = builder.addHandler(new AdminOrgGroupHandler(calculateInfo).setPagingConfig(start, limit))
                .addHandler(new AdminOrgLatitudeReduceHandler(calculateInfo).setPagingConfig(start, limit))
                .addHandler(new NonAggregateIndexHandler(calculateInfo, calculateContext.getComplexObjContext())).build();

            // If the chain throws, the catch blocks below map the error: a KDBizException is
            // rethrown unchanged, and a NullPointerException becomes a KDBizException whose
            // message carries the request trace id. Any other exception becomes one whose message
            // carries the exception's own text.
            resultDataSet = calculateHandler.doHandler(resultDataSet);
        } catch (KDBizException kdBizException) {
            LOGGER.error("repcalculate service error:", kdBizException);
            throw kdBizException;
        } catch (NullPointerException npe) {
            LOGGER.error("repcalculate service error:", npe);
            throw new KDBizException(String.format(ResManager.loadKDString("计算服务异常:%s。", "RepCalculateService_0", "hrmp-hrptmc-business", new Object[0]),
                RequestContext.get().getTraceId()));
        } catch (Exception e) {
            LOGGER.error("repcalculate service error:", e);
            throw new KDBizException(String.format(ResManager.loadKDString("计算服务异常:%s。", "RepCalculateService_0", "hrmp-hrptmc-business", new Object[0]), e.getMessage()));
        }

        // 移除依赖字段
        resultDataSet = removeDependFields(resultDataSet);

        // 因为多次调用doAfterCalDataSet会读取过程信息，清除一下
        calculateContext.getComplexObjContext().clearAlterAbleField();

        calculateInfo.getCostTimeHelper().logCost("nonAggAndOrgGroupCost", true, "nonAggAndOrgGroupCost");

        // 交给报表插件做后置处理
        resultDataSet = doAfterCalDataSet(resultDataSet, calculateContext.getComplexObjContext());

        calculateInfo.getCostTimeHelper().logCost("doAfterCalDataSet", "doAfterCalDataSet");

        // The plugin output also has its index suffixes stripped, so callers always see plain
        // field names.
        return removeIndexSuffix(resultDataSet);
    }

    // 先统计数据量，数据量未超过阈值返回null，超过阈值或统计失败时改用algox计算
    private DataSet mayBeCalculateByAlgox(CalculateContext calculateContext, int start, int limit) {
        LOGGER.info("[repcalculate-route]:algo but need route by data size.");
        // count builds its own CalculateContext, so it does not use the caller's context. It
        // returns 1 when there are no row latitude fields, which always stays under the threshold.
        Future<Long> submit = threadExeService.submit(() -> count(start, limit));

        HRComplexObjContext copyComplexObjContext = copyComplexObjContext(calculateContext.getComplexObjContext());

        Long count = null;
        // 最多等2s
        try (QueryTimeout timeout = DB.timeout(5)) {
            // If the count is not ready after two seconds, the resulting exception is logged and
            // count stays null, which selects AlgoX.
            count = submit.get(2, TimeUnit.SECONDS);
        } catch (Exception e) {
            LOGGER.error("CalculateAlgo getCalculate submit.get timeout!", e);
        }

        calculateContext.getComplexObjContext().clearAlterAbleField();

        if (count != null && count <= algoMaxDataSize) {
            return null;
        }

        LOGGER.info(
            "[repcalculate-route]:AlgoX because data size too big, copyComplexObjContext:{}",
            copyComplexObjContext);
        CalculateAlgoX calculateAlgoX = CalculateAlgoXFactory.getCalculate(copyComplexObjContext,
            getCalculateInfo());

        return calculateAlgoX.calculate(start, limit);
    }

    /**
     * The copy is a property-wise copy, and the AlgoX job key is set on it explicitly as well. If
     * the bean copy fails, the original object itself is returned, so AlgoX then shares the
     * caller's context.
     */
    private HRComplexObjContext copyComplexObjContext(HRComplexObjContext hrComplexObjCont) {
        HRComplexObjContext copyObj = new HRComplexObjContext();
        try {
            BeanUtils.copyProperties(copyObj, hrComplexObjCont);
            copyObj.setAlgoxJobKey(hrComplexObjCont.getAlgoxJobKey());
            return copyObj;
        } catch (IllegalAccessException | InvocationTargetException e) {
            LOGGER.error("copy_HRComplexObjContext_error", e);
            return hrComplexObjCont;
        }
    }

    /**
     * 移除依赖指标列
     */
    private DataSet removeDependFields(DataSet resultDataSet) {
        // 移除依赖指标字段
        Map<String, ReportField> depRowFieldMap = calculateInfo.getRowFieldList().stream()
            .filter(reportField -> reportField.isDependField()).collect(
                Collectors.toMap(ReportField::getUniqueKey, Function.identity(), (x, y) -> x));
        // Keys in both maps are field unique keys. When keys repeat, toMap keeps the first field
        // seen. rowFieldMap holds the row fields as listed without dependency entries, and a
        // dependency column is kept only when it matches one of these.
        String[] fieldNames = resultDataSet.getRowMeta().getFieldNames();
        Map<String, ReportField> rowFieldMap = calculateInfo.getRowFieldListWithoutDp(false).stream()
            .collect(Collectors.toMap(ReportField::getUniqueKey, Function.identity(),
                (k1, k2) -> k1));
        List<String> removeField = new ArrayList<>(10);
        for (String fieldName : fieldNames) {
            // 处理维度指标并且参数又转置的
            String tmpFieldName = fieldName;
            // Column names of transposed latitude indexes carry a separator character followed by
            // a suffix. Only the part before the separator is compared, and the check is skipped
            // when the separator is at position 0.
            if (fieldName.indexOf("\u03b1") > 0) {
                tmpFieldName = fieldName.substring(0,
                    fieldName.indexOf("\u03b1"));
            }
            if (depRowFieldMap.containsKey(tmpFieldName)) {
                ReportField depField = depRowFieldMap.get(tmpFieldName);
                // 获取字段聚合方式
                String calcFunction = ReportFieldUtils.getIndexCalcFunction(depField);
                if (HRStringUtils.isEmpty(calcFunction)) {
                    // 非聚合列又没在维度列中，要移除
                    if (!rowFieldMap.containsKey(tmpFieldName)) {
                        removeField.add(fieldName);
                    }
                } else {
                    // For aggregated dependencies only the column named by the group-by alias of
                    // key plus function is examined. Example: if a dependency aggregated with one
                    // function is also a row field using a different function, its alias column is
                    // removed. If the row field uses the same function, the column is kept.
                    String depFieldCal = ReportFieldUtils.genGroupByCalFieldAlias(
                        tmpFieldName, calcFunction);
                    if (depFieldCal.equals(fieldName)) {
                        if (rowFieldMap.containsKey(tmpFieldName)) {
                            ReportField reportField = rowFieldMap.get(tmpFieldName);
                            String rowFieldCalFunc = ReportFieldUtils.getIndexCalcFunction(reportField);
                            if (!calcFunction.equals(rowFieldCalFunc)) {
                                removeField.add(fieldName);
                            }
                        } else {
                            removeField.add(fieldName);
                        }
                    }
                }
            }

        }
        if (!removeField.isEmpty()) {
            LOGGER.info("removeDependFields_{}", removeField);
            resultDataSet = resultDataSet.removeFields(removeField.toArray(new String[0]));
        }
        return resultDataSet;
    }

    /**
     * 获取数据总条数
     */
    public long count(int start, int limit) {

        calculateInfo.getCostTimeHelper().nestedStart();
        LOGGER.info("[repcalculate] count start");
        Set<String> transLatitude = new HashSet<>(16);
        List<TransposeConfigInfo> transposeConfigInfoList = calculateInfo.getTransposeConfigInfoList();
        // Transposed fields become columns, so they are collected here and excluded from the row
        // latitudes that decide whether rows are grouped.
        if(transposeConfigInfoList != null && transposeConfigInfoList.size() > 0){
            transposeConfigInfoList.forEach((TransposeConfigInfo tr)->{
                transLatitude.addAll(tr.getTransposeFieldUniKeyList());
            });
        }
        List<ReportField> rowLatitudeFields = ReportFieldDivideHelper.getRowLatitudeFields(calculateInfo, transLatitude);
        // 全聚合
        if (rowLatitudeFields.isEmpty()) {
            return 1;
        }
        CalculateContext context = new CalculateContext(this.calculateInfo);
        long count = context.count(start, limit);
        calculateInfo.getCostTimeHelper().logCost("RepCalculateService_count", "RepCalculateService_count");
        context.getComplexObjContext().clearAlterAbleField();
        LOGGER.info("[repcalculate] count : {}", count);

        return count;
    }

    public DataSet totalCalculate(int start, int limit) {

        // Works on a property copy of the report info, so list or value changes made on the copy's
        // properties are not seen by this service's own calculateInfo.
        ReportCalculateInfo calculateInfoCopy = copyCalculateInfoProp(calculateInfo);
        calculateInfoCopy.getCostTimeHelper().nestedStart(false);
        LOGGER.info("[repcalculate] totalCalculate start");

        // Without row fields there is nothing to total, so an empty dataset with no columns is
        // returned.
        if (calculateInfoCopy.getRowFieldList().isEmpty()) {
            DataSetBuilder dataSetBuilder = Algo.create("RepCalculateService.totalCalculate.emptydataset")
                    .createDataSetBuilder(new RowMeta(new Field[0]));
            return dataSetBuilder.build();
        }

        CalculateContext context = new CalculateContext(calculateInfoCopy);
        DataSet dataSet = context.totalCalculate(start, limit);

        calculateInfoCopy.getCostTimeHelper().logCost("RepCalculateService_totalCalculate", true, "RepCalculateService_totalCalculate");
        calculateInfoCopy.getCostTimeHelper().logCost("RepCalculateService_totalCalculate_NonAggTime", "RepCalculateService_totalCalculate_NonAggTime");
        dataSet = removeIndexSuffix(dataSet);

        // The rows are logged from a copy so that the returned dataset has not been consumed by
        // the iteration.
        DataSet copy = dataSet.copy();
        LOGGER.info("totalCalculate_head_{}", Arrays.toString(copy.getRowMeta().getFieldNames()));
        while (copy.hasNext()) {
            LOGGER.info("totalCalculate_data_{}", copy.next());
        }

        return dataSet;
    }

    public ReportCalculateInfo getCalculateInfo() { return calculateInfo; }

    /**
     * 无列字段且无转置配置时，移除行字段中未被依赖的维度
     */
    @ExcludeFromJacocoGeneratedReport
    private void optimizeRowField(ReportCalculateInfo calculateInfo) {

        // Trimming only applies when the report has no column fields and no transpose
        // configuration. Both checks also treat a null list as empty.
        if (CollectionUtils.isEmpty(calculateInfo.getColumnFieldList()) && CollectionUtils.isEmpty(calculateInfo.getTransposeConfigInfoList())) {
            List<ReportField> rowFieldList = calculateInfo.getRowFieldList();
            calculateInfo.setRowFieldList(removeAllIdleLatitude(rowFieldList));
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private List<ReportField> removeAllIdleLatitude(List<ReportField> rowFieldList) {

        Set<String> allFieldAliasSet = new HashSet<>(16);
        for (ReportField reportField : rowFieldList) {
            if (reportField instanceof PresetIndexField) {
                allFieldAliasSet.addAll(ReportFieldMethodInvokeUtil.invokeSetMethod(reportField, "getParamSet"));
            }

            if (reportField instanceof AggregateIndexField ||
                reportField instanceof NonAggregateIndexField) {
                allFieldAliasSet.addAll(ReportFieldMethodInvokeUtil.invokeSetMethod(reportField, "getDependentFieldSet"));
            }
        }

        List<ReportField> rowFieldListNew = new ArrayList<>(rowFieldList.size());
        for (ReportField reportField : rowFieldList) {
            if (allFieldAliasSet.contains(reportField.getFieldAlias())) {
                rowFieldListNew.add(reportField);
                continue;
            }

            if (reportField instanceof LatitudeField) {
                continue;
            }

            rowFieldListNew.add(reportField);
        }

        return rowFieldListNew;
    }

    /**
     * If the bean copy fails, the error is only logged and the new object is returned with
     * whatever properties were copied before the failure.
     */
    private ReportCalculateInfo copyCalculateInfoProp(ReportCalculateInfo reportCalculateInfo) {
        ReportCalculateInfo copyObj = new ReportCalculateInfo();
        try {
            BeanUtils.copyProperties(copyObj, reportCalculateInfo);
        } catch (IllegalAccessException | InvocationTargetException e) {
            LOGGER.error("copy_reportCalculateInfo_error", e);
        }
        return copyObj;
    }

    /**
     * 字段名去掉指标后缀
     */
    private DataSet removeIndexSuffix(DataSet dataSet) {
        return dataSet.map(new RemoveIndexSuffixFunction(dataSet.getRowMeta()));
    }

    /**
     * callReplace yields one dataset per plugin, and the last one wins. With no plugin results the
     * input dataset is returned unchanged. Each plugin receives the same input dataset, not the
     * previous plugin's output.
     */
    private DataSet doAfterCalDataSet(DataSet dataSet, HRComplexObjContext context) {
        DataSet resultDataSet = dataSet;
        HRPluginProxy<IReportCustomCalPlugin> hrPluginProxy = HRPlugInProxyFactory.create(null,
            IReportCustomCalPlugin.class,
            "kd.hr.hrptmc.business.repcalculate.RepCalculateService#doAfterCalDataSet", null);
        List<DataSet> dataSets = hrPluginProxy
            .callReplace((customCal) -> customCal.doAfterCalDataSet(dataSet, context, calculateInfo));
        for (DataSet result : dataSets) {
            resultDataSet = result;
        }
        return resultDataSet;
    }

    /**
     * Setting a context here makes the next calculate call use it instead of building a new one.
     */
    public void setGlobalContext(CalculateContext globalContext) {
        this.globalContext = globalContext;
    }

    public CalculateContext getGlobalContext() {
        return globalContext;
    }
}
