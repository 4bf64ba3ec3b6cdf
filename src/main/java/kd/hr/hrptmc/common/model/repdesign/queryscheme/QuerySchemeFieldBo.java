/*
 * Snapshot of one field's filter settings, attached to a QuerySchemeValueBo condition; every
 * member is a stored value with a plain accessor, and none is computed or checked here.
 */
package kd.hr.hrptmc.common.model.repdesign.queryscheme;

import java.io.Serializable;
import kd.hr.hbp.common.model.complexobj.TimeZoneInfo;

/**
 * A field of a query scheme with the filter settings it had when the scheme was saved.
 */
public class QuerySchemeFieldBo implements Serializable {

    /**
     * Fixed at 1L; changing it makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String fieldAlias;

    /**
     * type and controlType are two separate Strings, and neither is derived from the other.
     */
    private String type;

    private String controlType;

    private String baseDataNum;

    /**
     * Held as one String whatever the field's type; any structure inside it is not parsed here.
     */
    private String data;

    /**
     * mustInput, groupDate and tree are primitives, so each reads false when never set.
     */
    private boolean mustInput;

    private boolean groupDate;

    /**
     * A String here, while QuerySchemeValueBo keeps a field of the same name as a boolean, so
     * copying a value between them needs a conversion.
     */
    private String containSub;

    /**
     * Primitive int, so it reads 0 when never set.
     */
    private int orgLevel;

    private boolean tree;

    /**
     * Stored as text and not parsed here.
     */
    private String hisDate;

    private String bdFilterRange;

    private TimeZoneInfo timeZoneInfo;

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getBaseDataNum() {
        return baseDataNum;
    }

    public void setBaseDataNum(String baseDataNum) {
        this.baseDataNum = baseDataNum;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean getMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean getGroupDate() {
        return groupDate;
    }

    public void setGroupDate(boolean groupDate) {
        this.groupDate = groupDate;
    }

    public String getContainSub() {
        return containSub;
    }

    public void setContainSub(String containSub) {
        this.containSub = containSub;
    }

    public int getOrgLevel() {
        return orgLevel;
    }

    public void setOrgLevel(int orgLevel) {
        this.orgLevel = orgLevel;
    }

    public boolean getTree() {
        return tree;
    }

    public void setTree(boolean tree) {
        this.tree = tree;
    }

    public String getHisDate() {
        return hisDate;
    }

    public void setHisDate(String hisDate) {
        this.hisDate = hisDate;
    }

    public String getBdFilterRange() {
        return bdFilterRange;
    }

    public void setBdFilterRange(String bdFilterRange) {
        this.bdFilterRange = bdFilterRange;
    }

    public TimeZoneInfo getTimeZoneInfo() {
        return timeZoneInfo;
    }

    public void setTimeZoneInfo(TimeZoneInfo timeZoneInfo) {
        this.timeZoneInfo = timeZoneInfo;
    }
}
