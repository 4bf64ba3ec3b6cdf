/*
 * Validates imported report-management rows against the rest of the same import batch, logging
 * each problem against spreadsheet row rowHeadNum plus the row's index. For each row it first
 * checks its jump targets, then checks that its analysis object was imported alongside it. A jump
 * target passes if it is in this batch or already stored. The analysis object is looked up only in
 * the batch, not in stored data.
 */
package kd.hr.hrptmc.business.imp.validator;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.common.constant.expimp.HREXPImpEnum;

public class ReportManageImportValidator extends AbstractImportValidator{

    @Override
    public boolean validateImpl(final int rowHeadNum, final ImportContext ctx, final HREXPImpEnum impEnum, final Map<String, List<DynamicObject>> allPreData, final Map<String, List<DynamicObject>> allExistData, final ImportLogger importLogger) {
        List<DynamicObject> dynamicObjects = allPreData.get(impEnum.getNumber());
        List<DynamicObject> importAnObjObjects = allPreData.get(HREXPImpEnum.ANALYSEOBJECT.getNumber());
        List<DynamicObject> importPreIndexObjects = allPreData.get(HREXPImpEnum.PREINDEX.getNumber());
        List<DynamicObject> importReportPreIndex = allPreData.get("hrptmc_reportpreindex");
        List<DynamicObject> preReportJumpList = allPreData.get("hrptmc_reportjump");
        // Collected once so that jump targets pointing at reports in this same batch can be
        // dropped before the database is queried.
        List<Long> dynamicObjectIds = dynamicObjects.stream().map(data -> data.getLong("id")).collect(Collectors.toList());
        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject dynamicObject = dynamicObjects.get(i);
            checkJumpReport(rowHeadNum, impEnum, importLogger, preReportJumpList, dynamicObjectIds, i, dynamicObject);
            // A null analysis-object list means every row is logged; otherwise each row does a
            // linear scan for an imported object whose id equals its anobjid.
            if (importAnObjObjects == null || !importAnObjObjects.stream().anyMatch(data -> (data.getLong("id") == dynamicObject.getLong("anobjid")))) {
                importLogger.log(rowHeadNum + i, ResManager.loadKDString("依赖的分析对象不存在。", "ReportManageImportValidator_2",
                    "hrmp-hrptmc-business", new Object[0]));
            }

        }


        return false;
    }

    /**
     * Logs at most one message per row, and only when a jump target is neither in the batch nor
     * stored.
     */
    private void checkJumpReport(int rowHeadNum, HREXPImpEnum impEnum, ImportLogger importLogger, List<DynamicObject> preReportJumpList, List<Long> dynamicObjectIds, int i, DynamicObject dynamicObject) {
        if (CollectionUtils.isEmpty(preReportJumpList)) {
            return;
        }

        // Yields one entry per jump row: the target id when the jump belongs to this report,
        // otherwise null. The nulls are stripped below.
        List<Long> rptManageIdList = preReportJumpList.stream().map(dyObj -> {
            if (dynamicObject.getLong("id") == dyObj.getLong("report")) {
                return dyObj.getLong("jumpreport");
            }
            return null;
        }).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(rptManageIdList)) {
            return;
        }
        // Example: report 5 jumps to 7 and 9 and the batch holds 7, so only 9 is left to look up.
        rptManageIdList.removeAll(dynamicObjectIds);
        rptManageIdList.removeIf(Objects::isNull);
        if (CollectionUtils.isNotEmpty(rptManageIdList)) {

            // 校验跳转报表在系统中是否存在
            HRBaseServiceHelper helper = new HRBaseServiceHelper(impEnum.getNumber());
            QFilter idFilter = new QFilter("id", "in", rptManageIdList);
            // Counts stored reports of the same entity whose id is among the remaining targets.
            int existData = helper.count(impEnum.getNumber(), new QFilter[]{idFilter});
            // Each remaining target must already be stored. If fewer stored reports match than
            // there are distinct ids, the row is logged once.
            if (existData != rptManageIdList.stream().distinct().count()) {
                importLogger.log(rowHeadNum + i,
                    ResManager.loadKDString("跳转报表不存在，请检查配置。", "ReportManageImportValidator_1",
                        "hrmp-hrptmc-business", new Object[0]));
            }

        }
    }
}
