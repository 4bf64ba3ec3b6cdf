/*
 * Serializable payload for one report-drawing request: which draw event it is, the report, an
 * optional management config, and flags for paging, refresh and drilling. The overloaded
 * constructors differ in how many of these they set, and each leaves the rest at their defaults
 * (event drawReport, flags false, work report id "0"). Every field stays mutable through
 * accessors, and each instance records its creation time as text.
 */
package kd.hr.hrptmc.business.repdesign.opt;

import java.io.Serializable;

import kd.hr.hrptmc.business.repdesign.info.ReportInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportManageConfigInfo;

/**
 * @Description 报表绘制操作回调信息
 */
public class RptDrawOptCallBackInfo implements Serializable {

    /**
     * Event keys for the three draw callbacks; eventKey reads DRAW_REPORT each time an instance is
     * created, so the default follows whatever value that field holds at that moment.
     */
    public static String DRAW_TOTAL_ROW = "drawTotalRow";
    public static String DRAW_REPORT = "drawReport";
    public static String DRAW_TOTAL = "drawTotal";

    private static final long serialVersionUID = -656005679696844785L;

    private String eventKey = RptDrawOptCallBackInfo.DRAW_REPORT;

    //报表信息
    private ReportInfo reportInfo;

    /**
     * Left null by every constructor except the three-argument one that takes it together with the
     * drilling flag.
     */
    private ReportManageConfigInfo reportManageConfigInfo;

    private boolean isPage = false;

    private boolean refresh = false;

    private boolean drilling = false;

    /**
     * Epoch milliseconds as decimal text, captured when the instance is built.
     */
    private String timeMillis = String.valueOf(System.currentTimeMillis());

    /**
     * Defaults to the text "0"; apart from setWorkRptId, only the constructor that also takes an
     * event key sets it.
     */
    private String workRptId = "0";

    public RptDrawOptCallBackInfo() {
    }

    public RptDrawOptCallBackInfo(ReportInfo reportInfo) {
        this.reportInfo = reportInfo;
    }

    public RptDrawOptCallBackInfo(ReportInfo reportInfo, boolean isPage) {
        this.reportInfo = reportInfo;
        this.isPage = isPage;
    }

    public RptDrawOptCallBackInfo(ReportInfo reportInfo, boolean isPage, boolean refresh) {
        this.reportInfo = reportInfo;
        this.isPage = isPage;
        this.refresh = refresh;
    }

    public RptDrawOptCallBackInfo(ReportInfo reportInfo, boolean isPage, boolean refresh,boolean drilling) {
        this.reportInfo = reportInfo;
        this.isPage = isPage;
        this.refresh = refresh;
        this.drilling = drilling;
    }

    public RptDrawOptCallBackInfo(ReportInfo reportInfo, ReportManageConfigInfo reportManageConfigInfo, boolean drilling) {
        this.reportInfo = reportInfo;
        this.reportManageConfigInfo = reportManageConfigInfo;
        this.drilling = drilling;
    }

    /**
     * The only constructor that sets the event key, for example DRAW_TOTAL together with a work
     * report id; isPage, refresh and drilling stay false and the management config stays null.
     */
    public RptDrawOptCallBackInfo(String eventKey, ReportInfo reportInfo,String workRptId) {
        this.eventKey = eventKey;
        this.reportInfo = reportInfo;
        this.workRptId = workRptId;
    }

    public String getEventKey() {
        return eventKey;
    }

    public void setEventKey(String eventKey) {
        this.eventKey = eventKey;
    }

    public ReportInfo getReportInfo() {
        return reportInfo;
    }

    public void setReportInfo(ReportInfo reportInfo) {
        this.reportInfo = reportInfo;
    }

    public ReportManageConfigInfo getReportManageConfigInfo() {
        return reportManageConfigInfo;
    }

    public void setReportManageConfigInfo(ReportManageConfigInfo reportManageConfigInfo) {
        this.reportManageConfigInfo = reportManageConfigInfo;
    }

    public String getTimeMillis() {
        return timeMillis;
    }

    public void setTimeMillis(String timeMillis) {
        this.timeMillis = timeMillis;
    }

    public boolean isPage() {
        return isPage;
    }

    public void setPage(boolean page) {
        isPage = page;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public boolean getDrilling() {
        return drilling;
    }

    public void setDrilling(boolean drilling) {
        this.drilling = drilling;
    }

    public String getWorkRptId() {
        return workRptId;
    }

    public void setWorkRptId(String workRptId) {
        this.workRptId = workRptId;
    }
}
