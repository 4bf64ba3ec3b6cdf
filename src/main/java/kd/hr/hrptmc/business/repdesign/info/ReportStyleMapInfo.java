/*
 * Serializable pair of a style rule and a style, each stored as given with no checks and null
 * until set.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;

/**
 * 条件格式：满足规则 r 的单元格使用样式 s
 */
public class ReportStyleMapInfo implements Serializable {

    private static final long serialVersionUID = -3985017496232315062L;

    private ReportStyleRuleInfo r;

    private ReportStyleInfo s;

    public ReportStyleRuleInfo getR() {
        return r;
    }

    public void setR(ReportStyleRuleInfo r) {
        this.r = r;
    }

    public ReportStyleInfo getS() {
        return s;
    }

    public void setS(ReportStyleInfo s) {
        this.s = s;
    }
}
