/*
 * Callback payload for lazily loading report data, pairing a report with the event key
 * lazyLoadReport and a creation timestamp in epoch-millisecond text; all three fields can be
 * replaced through setters.
 */
package kd.hr.hrptmc.business.repdesign.opt;

import kd.hr.hrptmc.business.repdesign.info.ReportInfo;

/**
 * @Description 懒加载报表数据
 */
public class RptLazyLoadCallBackInfo {

    private String eventKey = "lazyLoadReport";

    private ReportInfo reportInfo;

    private String timeMillis = String.valueOf(System.currentTimeMillis());

    public RptLazyLoadCallBackInfo() {
    }

    /**
     * Keeps the given report by reference; the key and timestamp keep their field defaults.
     */
    public RptLazyLoadCallBackInfo(ReportInfo reportInfo) {
        this.reportInfo = reportInfo;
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

    public String getTimeMillis() {
        return timeMillis;
    }

    public void setTimeMillis(String timeMillis) {
        this.timeMillis = timeMillis;
    }
}
