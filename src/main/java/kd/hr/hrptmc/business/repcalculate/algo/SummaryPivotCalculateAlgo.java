/*
 * Pivot variant of the summary calculation. When sub-organisation totals are included, calculate
 * turns off paging, and the parent PivotCalculateAlgo transposes the full data. Only then is the
 * requested page cut and the field names renewed.
 */
package kd.hr.hrptmc.business.repcalculate.algo;

import kd.bos.algo.DataSet;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;

/**
 * 报表分组合计透视计算
 */
public class SummaryPivotCalculateAlgo extends PivotCalculateAlgo {

    public SummaryPivotCalculateAlgo(ReportCalculateInfo calculateInfo, HRComplexObjContext complexObjContext) {
        super(calculateInfo, complexObjContext);
    }

    @Override
    public DataSet calculate(int start, int limit) {
        int pageStart = start;
        int pageLimit = limit;
        //树形展示 包含下属组织 计算方案全部数据
        if (calculateInfo.getAdminOrgSummaryInfo() != null && calculateInfo.getAdminOrgSummaryInfo().getIncludeSubOrg()) {
            // Sub-organisation totals need every row, so -1 fetches the whole plan and paging
            // happens after the transpose.
            pageStart = -1;
            pageLimit = -1;
        }
        DataSet dataSet = getData(pageStart, pageLimit);
        DataSet transpose = this.transpose(dataSet, pageStart, pageLimit);
        //树形展示 只展示本级组织组织包含下属组织方案+分列,分组维度不为空
        if (this.isAdminOrgIncludeSub() && notOnlyGroupByOrg() && start >= 0 && limit > 0) {
            transpose = transpose.range(start, limit);
        }
        return this.renewFieldName(transpose);
    }

    @Override
    protected DataSet transpose(DataSet dataSet, int start, int limit) {
        //处理包含下属组织合计
        AdminOrgSummaryInfo adminOrgSummaryInfo = calculateInfo.getAdminOrgSummaryInfo();
        // In the flat layout, sub-organisation total rows are added before the parent transposes,
        // so they are pivoted like any other row.
        if (adminOrgSummaryInfo != null && !adminOrgSummaryInfo.getTreeShow() && adminOrgSummaryInfo.getIncludeSubOrg()) {
            dataSet = addAdminOrgIncludeSub(dataSet, adminOrgSummaryInfo);
        }
        return super.transpose(dataSet, start, limit);
    }

}
