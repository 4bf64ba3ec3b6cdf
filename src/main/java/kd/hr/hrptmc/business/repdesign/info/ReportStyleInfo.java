/*
 * Holds four string style values (bg, c, fs, fw) in a serializable bean with no validation or
 * defaults; each stays null until set.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;

/**
 * @Description: 报表样式config
 */
public class ReportStyleInfo implements Serializable {
    private static final long serialVersionUID = 5315105152077518085L;
    private String bg;
    private String c;
    private String fs;
    private String fw;

    public ReportStyleInfo() {
    }

    /**
     * Stores the arguments in declaration order bg, c, fs, fw, without copying or checks.
     */
    public ReportStyleInfo(String bg, String c, String fs, String fw) {
        this.bg = bg;
        this.c = c;
        this.fs = fs;
        this.fw = fw;
    }

    public String getBg() {
        return bg;
    }

    public void setBg(String bg) {
        this.bg = bg;
    }

    public String getC() {
        return c;
    }

    public void setC(String c) {
        this.c = c;
    }

    public String getFs() {
        return fs;
    }

    public void setFs(String fs) {
        this.fs = fs;
    }

    public String getFw() {
        return fw;
    }

    public void setFw(String fw) {
        this.fw = fw;
    }
}
