/*
 * Holds one style rule as five strings (o, dv, v, pt, vt) in a serializable bean; it only stores
 * them, applies no rule, and all start null.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;

/**
 * @Description: 报表样式规则
 */
public class ReportStyleRuleInfo implements Serializable {
    private static final long serialVersionUID = 5576937946833605187L;
    private String o;
    private String dv;
    private String v;
    private String pt;
    private String vt;

    public ReportStyleRuleInfo() {
    }

    /**
     * Parameter order is o, dv, v, pt, vt, which differs from the getter order below, so
     * positional calls must follow this list.
     */
    public ReportStyleRuleInfo(String o, String dv, String v, String pt, String vt) {
        this.o = o;
        this.dv = dv;
        this.v = v;
        this.pt = pt;
        this.vt = vt;
    }

    public String getO() {
        return o;
    }

    public void setO(String o) {
        this.o = o;
    }

    public String getV() {
        return v;
    }

    public void setV(String v) {
        this.v = v;
    }

    public String getPt() {
        return pt;
    }

    public void setPt(String pt) {
        this.pt = pt;
    }

    public String getDv() {
        return dv;
    }

    public void setDv(String dv) {
        this.dv = dv;
    }

    public String getVt() {
        return vt;
    }

    public void setVt(String vt) {
        this.vt = vt;
    }
}
