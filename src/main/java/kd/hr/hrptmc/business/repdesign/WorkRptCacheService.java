/*
 * Stores and reads per-user, per-page snapshots of a ReportInfo in table T_HRPTMC_WORKRPTDATA on
 * the "hmp" route, keyed by work report id, current user id and page id. saveMulWorkDbCache writes
 * the report as JSON. getMulWork4DbCache reads it back and rebuilds the chart result for bar, line
 * or pie types. clearMulWorkDbCache deletes the rows for a batch of report ids. All three take the
 * user from RequestContext, so a caller only writes, sees and clears its own rows for the given
 * page.
 */
package kd.hr.hrptmc.business.repdesign;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.hr.ruleengine.utils.IDStringUtils;
import kd.bos.id.ID;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hrptmc.business.repdesign.info.ReportInfo;
import kd.hr.hrptmc.business.repdesign.info.chart.RptBarChartResult;
import kd.hr.hrptmc.business.repdesign.info.chart.RptLineChartResult;
import kd.hr.hrptmc.business.repdesign.info.chart.RptPieChartResult;

public class WorkRptCacheService {
    /**
     * Key of the chart result inside the serialized report JSON, used when the stored data is read
     * back as a plain map.
     */
    private static final String CHART_RESULT = "chartResult";

    public static void clearMulWorkDbCache(List<String> workRptIds, String pageId) {
        if(!CollectionUtils.isEmpty(workRptIds)) {
            // null ids never match a row, so they are left out of the bound parameters
            StringJoiner ids = new StringJoiner(",");
            // Leaves room for every id plus the user id and page id appended after the loop; for
            // example, ids ["1", null, "3"] give "in (?,?)" with params [1, 3, user, page].
            List<Object> params = new ArrayList<>(workRptIds.size() + 2);
            for (String workRptId : workRptIds) {
                if (workRptId != null) {
                    ids.add("?");
                    // Ids are trimmed and parsed as longs, so a non-numeric id throws
                    // NumberFormatException before anything is deleted.
                    params.add(Long.parseLong(workRptId.trim()));
                }
            }
            // If every id was null the "in ()" list would be empty, so no statement is run.
            if (params.isEmpty()) {
                return;
            }
            params.add(RequestContext.get().getCurrUserId());
            params.add(pageId);
            String sql = "delete from T_HRPTMC_WORKRPTDATA where fworkrptid in (" + ids + ") and fuserid = ? and fpageid = ?";
            DB.execute(new DBRoute("hmp"), sql, params.toArray());
        }
    }

    public static void saveMulWorkDbCache(String workRptId, ReportInfo reportInfo, String pageId) {
        if(IDStringUtils.idNotEmpty(workRptId)) {
            // Each call inserts a new row with a freshly generated id; rows already stored for the
            // same report, user and page are not replaced.
            Object[] param = new Object[]{ID.genLongId(), Long.parseLong(workRptId), RequestContext.get().getCurrUserId(), SerializationUtils.toJsonString(reportInfo), new Date(), pageId};
            String sql = "INSERT INTO T_HRPTMC_WORKRPTDATA(FID,FWORKRPTID,FUSERID,FDATA,FCREATETIME,FPAGEID) VALUES (?,?,?,?,?,?)";
            DB.execute(new DBRoute("hmp"), sql, param);
        }
    }

    public static ReportInfo getMulWork4DbCache(String workRptId, String type, String pageId) {
        if(IDStringUtils.idNotEmpty(workRptId)) {
            String sql = "select fdata from T_HRPTMC_WORKRPTDATA where fworkrptid = ? and fuserid = ? and fpageid = ?";
            Object[] params = new Object[]{Long.parseLong(workRptId.trim()), RequestContext.get().getCurrUserId(), pageId};
            List<String> dataList = DB.query(new DBRoute("hmp"), sql, params, rs -> {
                List<String> innerList = Lists.newArrayListWithExpectedSize(16);
                // Only the first returned row is read, so the list holds at most one entry.
                if( rs.next()) {
                    innerList.add(rs.getString("fdata"));
                }
                return innerList;
            });
            if(!CollectionUtils.isEmpty(dataList)) {
                // The same JSON is parsed twice: once into ReportInfo and once into a generic map,
                // whose raw chartResult value is re-serialized below.
                ReportInfo reportInfo = (ReportInfo)SerializationUtils.fromJsonString((String)dataList.get(0), ReportInfo.class);
                Map<String, Object> reportInfoMap = (Map)SerializationUtils.fromJsonString((String)dataList.get(0), Map.class);
                // the chart result is re-read with the concrete class of the report type
                if("2".equals(type)) {
                    Object chartResult = reportInfoMap.get(CHART_RESULT);
                    RptBarChartResult rptBarChartResult = (RptBarChartResult)SerializationUtils.fromJsonString(SerializationUtils.toJsonString(chartResult), RptBarChartResult.class);
                    reportInfo.setChartResult(rptBarChartResult);
                } else if("3".equals(type)) {
                    Object chartResult = reportInfoMap.get(CHART_RESULT);
                    RptLineChartResult rptLineChartResult = (RptLineChartResult)SerializationUtils.fromJsonString(SerializationUtils.toJsonString(chartResult), RptLineChartResult.class);
                    reportInfo.setChartResult(rptLineChartResult);
                } else if("4".equals(type)) {
                    Object chartResult = reportInfoMap.get(CHART_RESULT);
                    RptPieChartResult rptPieChartResult = (RptPieChartResult)SerializationUtils.fromJsonString(SerializationUtils.toJsonString(chartResult), RptPieChartResult.class);
                    reportInfo.setChartResult(rptPieChartResult);
                }

                // For any other type the chart result stays as parsed into ReportInfo; a blank id
                // or no stored row gives null instead.
                return reportInfo;
            }
        }

        return null;
    }
}
