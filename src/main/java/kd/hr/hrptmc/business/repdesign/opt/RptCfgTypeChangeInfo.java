/*
 * Carries a chart-type switch as a plain mutable bean: the chart type switched to, an event key
 * that defaults to changeChartType, and a change flag, each read and written through paired
 * accessors.
 */
package kd.hr.hrptmc.business.repdesign.opt;

/**
 * @Description 改变图表类型时的参数
 */
public class RptCfgTypeChangeInfo {
    private String curChartType;//切换后的图表类型
    private String eventKey = "changeChartType";
    /**
     * Boxed Boolean, so it stays null until setChange is called.
     */
    private Boolean isChange;

    public RptCfgTypeChangeInfo() {
    }

    public String getCurChartType() {
        return curChartType;
    }

    public void setCurChartType(String curChartType) {
        this.curChartType = curChartType;
    }

    public String getEventKey() {
        return eventKey;
    }

    public void setEventKey(String eventKey) {
        this.eventKey = eventKey;
    }

    public Boolean getChange() {
        return isChange;
    }

    public void setChange(Boolean change) {
        isChange = change;
    }
}
