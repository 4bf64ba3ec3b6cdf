/*
 * When the row fields include a preset index field, AdminOrgHandler makes every org under the
 * summary's root appear in the result, even orgs with no data, by adding rows whose index values
 * are null. It first scans a copy of the input to collect the org ids present, with names when a
 * name column can be found. It then walks the org tree from the root through buildAdminOrgRow,
 * appending missing orgs to a DataSetBuilder, and unions those rows onto the input. An AlgoX job
 * then adds the org long number and flattens the rows across the hierarchy. Finally it marks the
 * summary info as flattened, so AdminOrgGroupHandler skips its own flatMap. Without a preset index
 * field or the needed summary settings, the input reaches the next handler unchanged.
 */
package kd.hr.hrptmc.business.repcalculate.org.handler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.util.TraceIdUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.datastore.metadata.model.RptMetaFieldMap;
import kd.hr.hrptmc.business.repcalculate.ReportCalculateHandler;
import kd.hr.hrptmc.business.repcalculate.algox.helper.AlgoxJobKeyHelper;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repcalculate.org.func.AdminOrgFlatMapFunction;
import kd.hr.hrptmc.business.repcalculate.org.func.AdminOrgLongNumberMapFunction;
import kd.hr.hrptmc.business.repcalculate.org.model.AdminOrg;
import kd.hr.hrptmc.business.repdesign.field.PresetIndexField;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;

public class AdminOrgHandler extends ReportCalculateHandler {
    private static final Log LOGGER = LogFactory.getLog(AdminOrgGroupHandler.class);
    private final AdminOrgSummaryInfo adminOrgSummaryInfo;
    /**
     * 任务名
     */
    private static final String SESSION_JOB_NAME = "HR_REPORT_ADMIN_ORG_JOB_GROUP";

    /**
     * 任务标题
     */
    private static final String SESSION_JOB_TITLE = "HR_REPORT_ADMIN_ORG_JOB_GROUP_TITLE";
    /**
     * 专属报表的标识
     **/
    private String algoXJobKey;

    /**
     * When true, column names carry "_DOC_SPLIT_" where the configured names have dots, so the
     * select field and alias are rewritten before any lookup.
     */
    private final boolean isAlgoX;

    /**
     * The job key follows the same rule as in AdminOrgGroupHandler: a non-zero report id wins,
     * otherwise the relation id is used, and the key stays null when the relation id is null or
     * zero.
     */
    public AdminOrgHandler(ReportCalculateInfo calculateInfo, boolean isAlgoX) {
        super(calculateInfo);
        this.adminOrgSummaryInfo = calculateInfo.getAdminOrgSummaryInfo();
        this.isAlgoX = isAlgoX;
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
        boolean hasPresetIndex = hasPresetIndex();
        if (!hasPresetIndex) {
            return doNext(dataSet);
        }
        calculateInfo.getCostTimeHelper().nestedStart();
        LOGGER.info("[repcalculate-ALGOX] AdminOrgGroupHandler doHandler for preset index algoXJobKey:{}", algoXJobKey);
        AdminOrgSummaryInfo adminOrgSummaryInfo = calculateInfo.getAdminOrgSummaryInfo();
        // This needs only one of tree display or sub-org inclusion, whereas AdminOrgGroupHandler
        // requires both.
        if (adminOrgSummaryInfo != null && (adminOrgSummaryInfo.getTreeShow() || adminOrgSummaryInfo.getIncludeSubOrg())) {
            Map<Long, AdminOrg> adminOrgMap = adminOrgSummaryInfo.getAdminOrgIdMap();
            // Without the root org in the id map there is no tree to walk, so the input passes on
            // unchanged.
            AdminOrg rootOrg = adminOrgMap.get(adminOrgSummaryInfo._getRootOrgId());
            if (rootOrg == null) {
                return doNext(dataSet);
            }

            Map<Long, String> adminOrgValueMap = new HashMap<>(16);
            // The copy is the one scanned, so the original dataSet stays available for the union
            // below.
            DataSet copy = dataSet.copy();
            String adminOrgSelectField = adminOrgSummaryInfo.getAdminOrgSelectField();
            String adminOrgFieldAlias = adminOrgSummaryInfo.getAdminOrgFieldAlias();
            if (isAlgoX) {
                adminOrgSelectField = adminOrgSelectField.replace(".", "_DOC_SPLIT_");
                adminOrgFieldAlias = adminOrgFieldAlias.replace(".", "_DOC_SPLIT_");
            }
            //管理维度字段在DataSet中对应的Field Index
            int adminOrgIdFieldIndex = copy.getRowMeta().getFieldIndex(adminOrgSelectField);
            // The index stays -1 when no name column is found. Names are then stored as null, and
            // the built rows leave the name column null.
            int orgFieldAliasIndex = -1;
            // With store mappings, the name column is found indirectly. First find the mapping
            // whose meta field number equals the select field. In its alias, replace ".id" with
            // the original alias's suffix from its last dot, then find the mapping with that alias
            // and use its meta field number. Example: original alias "org.name" gives suffix
            // ".name", so mapping alias "adminorg.id" becomes "adminorg.name".
            if (calculateInfo.getStoreFieldMapList() != null && !calculateInfo.getStoreFieldMapList().isEmpty()) {
                for (RptMetaFieldMap rptMetaFieldMap : calculateInfo.getStoreFieldMapList()) {
                    if (!HRStringUtils.equals(rptMetaFieldMap.getMetaFieldNumber(), adminOrgSelectField)) {
                        continue;
                    }
                    String originAlias = adminOrgSummaryInfo.getAdminOrgFieldAlias();
                    String suffix = originAlias.substring(originAlias.lastIndexOf("."));
                    String originNum = rptMetaFieldMap.getFieldAlias().replace(".id", suffix);
                    for (RptMetaFieldMap metaFieldMap : calculateInfo.getStoreFieldMapList()) {
                        if (HRStringUtils.equals(metaFieldMap.getFieldAlias(), originNum)) {
                            orgFieldAliasIndex = copy.getRowMeta().getFieldIndex(metaFieldMap.getMetaFieldNumber());
                            break;
                        }
                    }
                    // Only the first mapping that matches the select field is used.
                    break;
                }

            } else {
                // Without store mappings, the alias itself, rewritten for AlgoX, names the column.
                orgFieldAliasIndex = copy.getRowMeta().getFieldIndex(adminOrgFieldAlias);
            }
            // Only key presence matters to buildAdminOrgRow. For duplicate org ids, the name from
            // the last row seen is kept.
            for (Row row : copy) {
                Long orgId = row.getLong(adminOrgIdFieldIndex);
                String orgName = orgFieldAliasIndex >= 0 ? row.getString(orgFieldAliasIndex) : null;
                adminOrgValueMap.put(orgId, orgName);
            }
            copy.close();
            // The builder takes the input's row meta, so the built rows line up column by column
            // for the union.
            DataSetBuilder dataSetBuilder = Algo.create("AdminOrgQuery")
                    .createDataSetBuilder(dataSet.getRowMeta());

            // 管理架构维度实际取值字段
            String showField = adminOrgSummaryInfo.getAdminOrgFieldAlias()
                    .substring(adminOrgSummaryInfo.getAdminOrgFieldAlias()
                            .lastIndexOf(".") + 1);
            // 计算结果中加入所有包含在汇总范围内的管理架构作为行字段，预置指标的计算结果作为字段值缺失
            buildAdminOrgRow("", rootOrg, adminOrgIdFieldIndex, orgFieldAliasIndex, showField, dataSetBuilder, dataSet.getRowMeta(), adminOrgValueMap);
            DataSet build = dataSetBuilder.build();
            // The union appends the placeholder org rows to the original input rows.
            dataSet = dataSet.union(build);

            String traceId = TraceIdUtil.getCurrentTraceIdString();
            JobSession session = AlgoX.createSession(SESSION_JOB_NAME + algoXJobKey + "_" + traceId,
                    SESSION_JOB_TITLE + algoXJobKey + "_" + traceId);
            DataSetX dataSetX = session.fromInput(new DataSetInput(dataSet));
            // Unlike AdminOrgGroupHandler, the long-number map is applied here without checking
            // whether that column already exists.
            DataSetX addLongStructNumberDataSetX = dataSetX.map(new AdminOrgLongNumberMapFunction(adminOrgSummaryInfo, dataSetX.getRowMeta()));
            RowMeta newRowMeta = addLongStructNumberDataSetX.getRowMeta();
            DataSetX newResultDataSetX = addLongStructNumberDataSetX
                    .flatMap(new AdminOrgFlatMapFunction(adminOrgSummaryInfo, newRowMeta, calculateInfo.getStoreFieldMapList()));
            DataSetOutput output = new DataSetOutput(newResultDataSetX.getRowMeta());
            String id = output.getId();
            newResultDataSetX.output(output);
            session.commit(600, TimeUnit.SECONDS);

            dataSet = session.readDataSet(id);
            // This flag tells AdminOrgGroupHandler, if it runs later, that the rows are already
            // flattened.
            adminOrgSummaryInfo.setHasDoneFlatMap(true);
        }
        calculateInfo.getCostTimeHelper().logCost("AdminOrgHandler", "AdminOrgHandler");
        return doNext(dataSet);
    }

    /**
     * Walks the org tree depth-first. A row is appended for currentOrg only when its id is absent
     * from adminOrgValueMap, but its children are visited either way. structLongNumber carries the
     * ancestor ids joined by "!", and any child whose id already appears on that path is logged
     * and skipped, which stops recursion on cycles. Example: root 1 has child 2, and 2 lists 1 as
     * its child. The path is "1" when visiting 2, then becomes "1!2", and child 1 is found in {1,
     * 2}, so it is skipped.
     */
    private void buildAdminOrgRow(String structLongNumber, AdminOrg currentOrg, int orgIdIndex, int orgFieldAliasIndex, String showField, DataSetBuilder dataSetBuilder, RowMeta rowMeta, Map<Long, String> adminOrgValueMap) {
        List<AdminOrg> childOrgList = currentOrg.getChildOrgList();
        long orgId = currentOrg.getOrgId();

        if (!adminOrgValueMap.containsKey(orgId)) { //计算结果中不存在相同的orgId → 不在计算结果中
            Field[] fields = rowMeta.getFields();
            // In each built row, the id column gets orgId, the name column gets the org's show
            // value, and every other column, including the preset indexes, is null.
            Object[] rowValues = new Object[fields.length];
            for (int i = 0; i < rowValues.length; i++) {
                if (i == orgIdIndex) { //管理架构id
                    rowValues[i] = orgId;
                } else if (i == orgFieldAliasIndex) { //管理架构
                    rowValues[i] = currentOrg.getShowValue(showField);
                } else { //预置指标
                    rowValues[i] = null;
                }
            }
            dataSetBuilder.append(rowValues);
        }

        // A leaf ends the recursion after any row has been appended.
        if (childOrgList == null || childOrgList.isEmpty()) {
            return;
        }

        // The path gets the current id appended before the children are checked, so a child
        // pointing back to its own parent is caught too.
        if (HRStringUtils.isEmpty(structLongNumber)) {
            structLongNumber = String.valueOf(currentOrg.getOrgId());
        } else {
            structLongNumber += "!" + currentOrg.getOrgId();
        }
        for (AdminOrg child : childOrgList) {
            Set<String> structNumbers = Arrays.stream(structLongNumber.split("!")).collect(Collectors.toSet());
            if (!structNumbers.contains(String.valueOf(child.getOrgId()))) {
                buildAdminOrgRow(structLongNumber, child, orgIdIndex, orgFieldAliasIndex, showField, dataSetBuilder, rowMeta, adminOrgValueMap);
            } else {
                LOGGER.info("AdminOrgHandler.buildAdminOrgRow: orgId: {}, orgNum: {}, orgLongNumber: {}", child.getOrgId(), child.getOrgNumber(), child.getStructLongNumber());
            }
        }
    }

    /**
     * 判断是否存在预置指标
     */
    private boolean hasPresetIndex() {
        // True as soon as any row field is a PresetIndexField. An empty row field list gives
        // false.
        return calculateInfo.getRowFieldList()
                .stream()
                .anyMatch(field -> field instanceof PresetIndexField);
    }
}
