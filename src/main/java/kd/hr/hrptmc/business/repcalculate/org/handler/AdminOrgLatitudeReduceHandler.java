/*
 * AdminOrgLatitudeReduceHandler collapses rows per admin org id. This happens only when the
 * summary is not a tree, includes sub-orgs and is limited to grouped orgs, and the calculation is
 * not an analysis-object pivot lacking a pivot service. In that case it groups the input by the
 * org select field, reduces each group with AdminOrgLatitudeReduceGroupFunction, pages the result
 * by start and limit, and passes it on. Otherwise the input goes on unchanged.
 */
package kd.hr.hrptmc.business.repcalculate.org.handler;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.hr.hrptmc.business.repcalculate.ReportCalculateHandler;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repcalculate.org.func.AdminOrgLatitudeReduceGroupFunction;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;

public class AdminOrgLatitudeReduceHandler extends ReportCalculateHandler {

    /**
     * 管理架构汇总信息
     */
    private final AdminOrgSummaryInfo adminOrgSummaryInfo;

    /**
     * 是否为分析对象透视且未指定透视服务
     */
    private final boolean isAnBoPivot;

    public AdminOrgLatitudeReduceHandler(ReportCalculateInfo calculateInfo) {
        super(calculateInfo);
        this.adminOrgSummaryInfo = calculateInfo.getAdminOrgSummaryInfo();
        // A pivot blocks the reduction only when no pivot service is given.
        this.isAnBoPivot = calculateInfo.isAnObjPivot() && calculateInfo.getAnObjPivotService() == null;
    }

    @Override
    public DataSet doHandler(DataSet dataSet) {
        if (isAdminOrgIncludeSub()) {
            String adminOrgIdAlias = adminOrgSummaryInfo.getAdminOrgSelectField();
            // The select field name is used exactly as configured, with no "_DOC_SPLIT_" rewrite.
            GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[]{adminOrgIdAlias});
            DataSet resultDataSet = groupbyDataSet.reduceGroup(new AdminOrgLatitudeReduceGroupFunction(dataSet.getRowMeta()));
            // Keeps up to limit rows from offset start. A negative start or a limit of zero keeps
            // every reduced row.
            if (start >= 0 && limit > 0) {
                resultDataSet = resultDataSet.range(start, limit);
            }
            return doNext(resultDataSet);
        }

        return doNext(dataSet);
    }

    /**
     * 该管理维度是否需要按组压缩
     *
     * @return 是否需要按管理维度分组压缩 true-是 false-否
     */
    protected boolean isAdminOrgIncludeSub() {
        return !isAnBoPivot //非分析对象透视
                && adminOrgSummaryInfo != null //非空
                && !adminOrgSummaryInfo.getTreeShow() //非树结构
                && adminOrgSummaryInfo.getIncludeSubOrg() //包含子组织
                && adminOrgSummaryInfo.isOnlyGroupOrg(); //仅分组行政组织
    }
}
