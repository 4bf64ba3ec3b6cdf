/*
 * Pairs one field's numberAlias with its list of ReportStyleMapInfo entries, as a serializable
 * bean with plain accessors; both values are null until set.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;
import java.util.List;

public class ReportFieldStyleMapInfo implements Serializable {

    private static final long serialVersionUID = -3347466204606416777L;

    /**
     * 字段唯一标识
     */
    private String numberAlias;

    /**
     * Null until set; entries are stored in the order given.
     */
    private List<ReportStyleMapInfo> styleMap;

    public String getNumberAlias() {
        return numberAlias;
    }

    public void setNumberAlias(String numberAlias) {
        this.numberAlias = numberAlias;
    }

    public List<ReportStyleMapInfo> getStyleMap() {
        return styleMap;
    }

    public void setStyleMap(List<ReportStyleMapInfo> styleMap) {
        this.styleMap = styleMap;
    }
}
