/*
 * When the admin-org summary asks for tree display with sub-orgs included, AdminOrgGroupHandler
 * runs the input through an AlgoX job. The job adds an org long-number column if it is absent,
 * flattens rows across the org hierarchy unless that was already done, then groups and reduces by
 * the long number and sorts by it. The job output is read back as a DataSet, cut to the
 * start/limit page when one is set, and passed to the next handler. Otherwise the input passes on
 * untouched. The hasDoneFlatMap flag on the shared summary info, set by AdminOrgHandler, decides
 * whether the flatten step runs here.
 */
package kd.hr.hrptmc.business.repcalculate.org.handler;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.util.TraceIdUtil;
import kd.hr.hrptmc.business.repcalculate.ReportCalculateHandler;
import kd.hr.hrptmc.business.repcalculate.algox.helper.AlgoxJobKeyHelper;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repcalculate.org.func.AdminOrgFlatMapFunction;
import kd.hr.hrptmc.business.repcalculate.org.func.AdminOrgLongNumberMapFunction;
import kd.hr.hrptmc.business.repcalculate.org.func.AdminOrgReduceFunction;
import kd.hr.hrptmc.business.repdesign.field.PresetIndexField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;

/**
 * 行管理维度分组
 */
public class AdminOrgGroupHandler extends ReportCalculateHandler {
    private static final Log LOGGER = LogFactory.getLog(AdminOrgGroupHandler.class);

    /**
     * 任务名
     */
    private static final String SESSION_JOB_NAME = "HR_REPORT_ADMIN_ORG_JOB_GROUP";

    /**
     * 任务标题
     */
    private static final String SESSION_JOB_TITLE = "HR_REPORT_ADMIN_ORG_JOB_GROUP_TITLE";

    /**
     * 管理架构汇总信息
     */
    private final AdminOrgSummaryInfo adminOrgSummaryInfo;
    /**
     * 专属报表的标识
     **/
    private String algoXJobKey;

    /**
     * The job key is set only when an analysis-object relation id is present and non-zero. A
     * non-zero report id then takes precedence over the relation id. Otherwise algoXJobKey stays
     * null, and string concatenation puts the text "null" into the session name and title.
     */
    public AdminOrgGroupHandler(ReportCalculateInfo calculateInfo) {
        super(calculateInfo);
        this.adminOrgSummaryInfo = calculateInfo.getAdminOrgSummaryInfo();
        if (calculateInfo.getAnObjRelId() != null && calculateInfo.getAnObjRelId() != 0L) {
            //分析对象关联ID - 报表主题配置id
            if (calculateInfo.getReportId() != null && calculateInfo.getReportId() != 0L) {
                algoXJobKey = AlgoxJobKeyHelper.getRepAlgoxJobKeyByReportmanage(calculateInfo.getReportId());
            } else {
                algoXJobKey = AlgoxJobKeyHelper.getRepAlgoxJobKeyByAnalyseObject(calculateInfo.getAnObjRelId());
            }
        }
    }

    @Override
    public DataSet doHandler(DataSet dataSet) {
        if (checkNeedOrgGroup()) { // 判断管理维度是否需要分组展示分组行
            calculateInfo.getCostTimeHelper().nestedStart();
            String traceId = TraceIdUtil.getCurrentTraceIdString();

            // Name and title append the job key and the current trace id, so sessions started
            // under different traces get different names.
            JobSession session = AlgoX.createSession(SESSION_JOB_NAME + algoXJobKey + "_" + traceId,
                    SESSION_JOB_TITLE + algoXJobKey + "_" + traceId);
            DataSet resultDataSet = dataSet;//目标结果
            LOGGER.info("[repcalculate-ALGOX] AdminOrgGroupHandler doHandler algoXJobKey:{}", algoXJobKey);
            // If either map is missing, no AlgoX work runs and the input dataSet goes on as the
            // result, though the paging below still applies.
            if (adminOrgSummaryInfo.getAdminOrgIdMap() != null && adminOrgSummaryInfo.getAdminLongNumberMap() != null) {
                // 预置指标字段
                Set<String> presetIndexFields = calculateInfo.getRowFieldList()
                        .stream()
                        .filter(field -> field instanceof PresetIndexField)
                        .map(ReportField::getUniqueKey)
                        .collect(Collectors.toSet());

                DataSetX dataSetX = session.fromInput(new DataSetInput(dataSet));
                // A negative index means the long-number column is absent, so the map step below
                // adds it. The later groupBy and orderBy both depend on that column existing.
                int fieldIndex = dataSetX.getRowMeta().getFieldIndex("ROW_FIELD_ADMIN_ORG_LONG_NUMBER", false);
                DataSetX addLongStructNumberDataSetX = dataSetX;
                // newRowMeta follows the schema after the optional map step, so the flatMap and
                // reduce functions see the added long-number column.
                RowMeta newRowMeta = dataSetX.getRowMeta();
                if (fieldIndex < 0) {
                    //添加全父级路径
                    addLongStructNumberDataSetX = dataSetX
                            .map(new AdminOrgLongNumberMapFunction(adminOrgSummaryInfo, dataSetX.getRowMeta()));
                    newRowMeta = addLongStructNumberDataSetX.getRowMeta();
                }
                DataSetX newResultDataSetX = addLongStructNumberDataSetX;
                // AdminOrgHandler sets this flag after its own flatMap, so rows it already
                // expanded are not expanded a second time here.
                if (!adminOrgSummaryInfo.getHasDoneFlatMap()) {
                    //平铺
                    newResultDataSetX = addLongStructNumberDataSetX
                            .flatMap(new AdminOrgFlatMapFunction(adminOrgSummaryInfo, newRowMeta, calculateInfo.getStoreFieldMapList()));
                }
                //分组聚合
                newResultDataSetX = newResultDataSetX.groupBy(new String[]{"ROW_FIELD_ADMIN_ORG_LONG_NUMBER"})
                        .reduceGroup(new AdminOrgReduceFunction(newRowMeta, presetIndexFields))
                        .orderBy(new String[]{"ROW_FIELD_ADMIN_ORG_LONG_NUMBER"});

                // The output is registered before commit, and its id is the only handle for
                // reading the result back once the job has run.
                DataSetOutput output = new DataSetOutput(newResultDataSetX.getRowMeta());
                String id = output.getId();
                newResultDataSetX.output(output);
                // Commit runs the job with a 600-second timeout. readDataSet is called only after
                // it returns.
                session.commit(600, TimeUnit.SECONDS);

                resultDataSet = session.readDataSet(id);
            }
            // The query ran unpaged, so the page is cut from the tree rows.
            if (start >= 0 && limit > 0) {
                // Keeps up to limit rows beginning at offset start. A negative start or a limit of
                // zero skips paging and keeps every row.
                resultDataSet = resultDataSet.range(start, limit);
            }
            calculateInfo.getCostTimeHelper().logCost("AdminOrgGroupHandler", "AdminOrgGroupHandler");
            return this.doNext(resultDataSet);
        }

        return doNext(dataSet);
    }

    /**
     * 判断管理维度是否需要分组
     */
    private boolean checkNeedOrgGroup() {
        // Both tree display and sub-org inclusion must be on. A null summary info disables
        // grouping.
        return adminOrgSummaryInfo != null
                && adminOrgSummaryInfo.getTreeShow()
                && adminOrgSummaryInfo.getIncludeSubOrg();
    }
}
