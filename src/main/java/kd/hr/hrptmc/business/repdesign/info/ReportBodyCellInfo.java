/*
 * One report body cell as a key and value pair; the no-argument constructor leaves both null for
 * filling through setters, and the other sets both at once.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;

/**
 * 报表体单元格：k 为字段唯一标识（numberAlias），v 为显示值
 */
public class ReportBodyCellInfo implements Serializable {

    private static final long serialVersionUID = 1370528154720624402L;

    private String k;

    /**
     * Declared as Object, so a value of any type can be held, and null is allowed.
     */
    private Object v;

    public ReportBodyCellInfo() {
    }

    public ReportBodyCellInfo(String k, Object v) {
        this.k = k;
        this.v = v;
    }

    public String getK() {
        return k;
    }

    public void setK(String k) {
        this.k = k;
    }

    public Object getV() {
        return v;
    }

    public void setV(Object v) {
        this.v = v;
    }
}
