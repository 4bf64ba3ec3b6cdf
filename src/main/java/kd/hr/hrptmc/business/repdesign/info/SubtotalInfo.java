/*
 * Holds the subtotal settings: a flag that is off by default, a display name and the fields to
 * subtotal.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * 小计
 **/
public class SubtotalInfo implements Serializable {
    private static final long serialVersionUID = -3048081186759266029L;
    /**
     * 是否开启小计
     */
    private boolean subtotal = false;
    /**
     * 小计字段名称
     */
    private LocaleString name;
    /**
     * 小计字段
     */
    private List<FieldInfo> fields;

    public SubtotalInfo() {
    }

    public SubtotalInfo(boolean subtotal, List<FieldInfo> fields) {
        this.subtotal = subtotal;
        this.fields = fields;
    }

    public boolean getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(boolean subtotal) {
        this.subtotal = subtotal;
    }

    public List<FieldInfo> getFields() {
        return fields;
    }

    public void setFields(List<FieldInfo> fields) {
        this.fields = fields;
    }

    /**
     * Fills a null name with the localized default label from resource key ReportConfigInfo_1 and
     * keeps it; setting the name to null makes the next call load the default again.
     */
    public LocaleString getName() {
        if (name == null) {
            this.name = new LocaleString(ResManager.loadKDString("小计", "ReportConfigInfo_1", "hrmp-hrptmc-business", new Object[0]));
        }
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

}
