/*
 * Chooses the query plan for a report calculation, with one method for the AlgoX engine and one
 * for KSql. Both check the same cases in the same order: an analysis-object pivot with its service
 * set, then a virtual entity context, then an ES query, and otherwise a proxied default plan.
 */
package kd.hr.hrptmc.business.repcalculate.algox.query;

import kd.hr.hbp.business.service.complexobj.IReportQueryPlan;
import kd.hr.hbp.business.service.complexobj.ReportQueryPlanByAlgoX;
import kd.hr.hbp.business.service.complexobj.ReportQueryPlanByKSql;
import kd.hr.hbp.business.service.complexobj.ReportQueryPlanByService;
import kd.hr.hbp.business.service.complexobj.ReportQueryPlanProxyFactory;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hrptmc.business.anobj.AnObjPivotQueryPlan;
import kd.hr.hrptmc.business.anobj.AnalyseObjectPivotService;
import kd.hr.hrptmc.business.center.query.ReportQueryPlanByEs;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;

/**
 * 报表查询计划工厂
 */
public class QueryServiceFactory {

    public static IReportQueryPlan getReportQueryPlanByALgoX(ReportCalculateInfo calculateInfo, HRComplexObjContext context) {
        // A pivot flag without a service falls through to the remaining checks.
        if (calculateInfo.isAnObjPivot() && calculateInfo.getAnObjPivotService() != null) {
            AnalyseObjectPivotService anObjPivotService = calculateInfo.getAnObjPivotService();
            return new AnObjPivotQueryPlan(anObjPivotService, context, true);
        }
        // 虚拟实体查询
        if (context.getVirtualEntity()) {
            return new ReportQueryPlanByService(context);
        }
        // ES查询
        if (context.isEsQuery()) {
            return new ReportQueryPlanByEs(context);
        }
        // Only the default plan is wrapped by the proxy factory; the other plans are returned as
        // built.
        return ReportQueryPlanProxyFactory.getProxyInstance(new ReportQueryPlanByAlgoX(context));
    }

    /**
     * Uses the same checks as the AlgoX variant, but the pivot plan gets false and the fallback is
     * the KSql plan.
     */
    public static IReportQueryPlan getReportQueryPlanByKSql(ReportCalculateInfo calculateInfo, HRComplexObjContext context) {
        if (calculateInfo.isAnObjPivot() && calculateInfo.getAnObjPivotService() != null) {
            AnalyseObjectPivotService anObjPivotService = calculateInfo.getAnObjPivotService();
            return new AnObjPivotQueryPlan(anObjPivotService, context, false);
        }
        // 虚拟实体查询
        if (context.getVirtualEntity()) {
            return new ReportQueryPlanByService(context);
        }
        // ES查询
        if (context.isEsQuery()) {
            return new ReportQueryPlanByEs(context);
        }
        return ReportQueryPlanProxyFactory.getProxyInstance(new ReportQueryPlanByKSql(context));
    }
}
