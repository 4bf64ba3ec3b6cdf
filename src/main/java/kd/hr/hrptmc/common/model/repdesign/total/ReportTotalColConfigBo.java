/*
 * Groups the total and subtotal switches of a report with their display names, where they are
 * shown and a dimension field; all values are stored as given, with no checks.
 */
package kd.hr.hrptmc.common.model.repdesign.total;

import java.io.Serializable;
import kd.bos.dataentity.entity.LocaleString;

/**
 * The total and subtotal settings of a report.
 */
public class ReportTotalColConfigBo implements Serializable {

    /**
     * Fixed at 1L; changing it makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String id;

    /**
     * Location kept as free text, with no check here.
     */
    private String showLocation;

    /**
     * The two switches are independent and each reads false when never set; a name may be stored
     * while its switch is off, since nothing here ties them together.
     */
    private boolean total;

    private LocaleString totalName;

    private boolean subtotal;

    private LocaleString subtotalName;

    private String dimField;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getShowLocation() {
        return showLocation;
    }

    public void setShowLocation(String showLocation) {
        this.showLocation = showLocation;
    }

    public boolean getTotal() {
        return total;
    }

    public void setTotal(boolean total) {
        this.total = total;
    }

    public LocaleString getTotalName() {
        return totalName;
    }

    public void setTotalName(LocaleString totalName) {
        this.totalName = totalName;
    }

    public boolean getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(boolean subtotal) {
        this.subtotal = subtotal;
    }

    public LocaleString getSubtotalName() {
        return subtotalName;
    }

    public void setSubtotalName(LocaleString subtotalName) {
        this.subtotalName = subtotalName;
    }

    public String getDimField() {
        return dimField;
    }

    public void setDimField(String dimField) {
        this.dimField = dimField;
    }
}
