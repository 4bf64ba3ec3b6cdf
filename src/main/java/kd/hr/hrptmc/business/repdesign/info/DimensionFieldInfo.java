/*
 * Extends the report field description with settings used only by dimensions. These cover complex
 * type, drag and transpose flags, a quantity, a data string, date-splitting details, grouping and
 * time zone. splitDate, splitDateSub, splitDateOriFieldPath, splitDateType and splitDateIndex are
 * set independently, and nothing here keeps them consistent with each other. toString delegates to
 * AnObjFieldInfo, so it shows only the inherited fields.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;

import kd.hr.hbp.common.model.complexobj.TimeZoneInfo;
import kd.hr.hbp.common.model.report.SplitDateTypeEnum;

/**
 * 维度字段信息
 */
public class DimensionFieldInfo extends AnObjFieldInfo implements Serializable {

    /**
     * This serial version is separate from the one on AnObjFieldInfo; each class in the hierarchy
     * declares its own.
     */
    private static final long serialVersionUID = 5805860781444455027L;
    /**
     * 复杂属性类型
     */
    private String complexType;
    /**
     * 是否可以拖动
     */
    private boolean canDrag;
    /**
     * Defaults to false until setCanTrans is called.
     */
    private boolean canTrans;
    /**
     * Defaults to 0 until setDimQuantity is called.
     */
    private int dimQuantity;
    /**
     * Declared protected, so subclasses can read and write it directly as well as through getData
     * and setData.
     */
    protected String data;
    /**
     * 是否需要拆分日期字段
     */
    private boolean splitDate;

    /**
     * 是否拆分出来的日期字段
     */
    private boolean splitDateSub;

    /**
     * 拆分日期来源字段全路径
     */
    private String splitDateOriFieldPath;

    /**
     * 拆分类型
     */
    private SplitDateTypeEnum splitDateType;

    /**
     * 拆分类型索引
     */
    private int splitDateIndex;

    /**
     * 是否分组字段,默认否
     */
    private boolean groupField = false;

    /**
     * 分组字段id
     */
    private String groupFieldId;
    /**
     * 时区信息
     */
    private TimeZoneInfo timeZoneInfo;

    public boolean getCanDrag() {
        return canDrag;
    }

    public void setCanDrag(boolean canDrag) {
        this.canDrag = canDrag;
    }

    public boolean getCanTrans() {
        return canTrans;
    }

    public void setCanTrans(boolean canTrans) {
        this.canTrans = canTrans;
    }

    public String getComplexType() {
        return complexType;
    }

    public void setComplexType(String complexType) {
        this.complexType = complexType;
    }

    public int getDimQuantity() {
        return dimQuantity;
    }

    public void setDimQuantity(int dimQuantity) {
        this.dimQuantity = dimQuantity;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean getSplitDate() {
        return splitDate;
    }

    public void setSplitDate(boolean splitDate) {
        this.splitDate = splitDate;
    }

    /**
     * Null until set, because no default split type is assigned.
     */
    public SplitDateTypeEnum getSplitDateType() {
        return splitDateType;
    }

    public void setSplitDateType(SplitDateTypeEnum splitDateType) {
        this.splitDateType = splitDateType;
    }

    public String getSplitDateOriFieldPath() {
        return splitDateOriFieldPath;
    }

    public void setSplitDateOriFieldPath(String splitDateOriFieldPath) {
        this.splitDateOriFieldPath = splitDateOriFieldPath;
    }

    public boolean getSplitDateSub() {
        return splitDateSub;
    }

    public void setSplitDateSub(boolean splitDateSub) {
        this.splitDateSub = splitDateSub;
    }

    /**
     * Defaults to false, and it is stored independently of groupFieldId.
     */
    public boolean isGroupField() {
        return groupField;
    }

    public void setGroupField(boolean groupField) {
        this.groupField = groupField;
    }

    public String getGroupFieldId() {
        return groupFieldId;
    }

    public void setGroupFieldId(String groupFieldId) {
        this.groupFieldId = groupFieldId;
    }

    /**
     * Defaults to 0 when never set.
     */
    public int getSplitDateIndex() {
        return splitDateIndex;
    }

    public void setSplitDateIndex(int splitDateIndex) {
        this.splitDateIndex = splitDateIndex;
    }

    /**
     * Null unless a TimeZoneInfo has been set.
     */
    public TimeZoneInfo getTimeZoneInfo() {
        return timeZoneInfo;
    }

    public void setTimeZoneInfo(TimeZoneInfo timeZoneInfo) {
        this.timeZoneInfo = timeZoneInfo;
    }

    @Override
    public String toString() {
        // Delegating to the parent means none of the dimension-specific fields, such as the
        // split-date or group settings, appear in the output.
        return super.toString();
    }
}
