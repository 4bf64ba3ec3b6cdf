/*
 * Describes one field of a generated entity as a value object built only through static factories.
 * Each factory fixes the control type, sets any attributes its kind needs, and fills the four
 * identity attributes through one shared helper. Type-specific attributes are set only by the
 * factories that need them: maximum length, combo items, a referenced entity id and a time zone
 * conversion type. The suffix is never null after construction and defaults to an empty string. A
 * list of these objects is what the form metadata content object takes to derive its form fields.
 */
package kd.hr.hrptmc.business.datastore.metadata.model;

import java.util.List;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.hr.hbp.common.model.complexobj.FieldControlType;

/**
 * 管理扩展实体元数据字段信息
 */
public class RptEntityMetaFieldContent {

    // 字段id
    private String id;
    // 字段编码
    private String number;
    // 字段名称
    private String name;
    // 字段控件类型
    private String controlType;
    // 实体字段名
    private String fieldName;
    // 字段最大长度
    private int maxLength;
    // 替换时区转换类型
    private int timeZoneTransType;

    // 下拉项
    private List<ComboItemContent> comboItems;

    // 基础资料id
    private String refBaseDataId;
    // 基础资料主键类型
    private String baseDataIdType;
    // 前缀，可空
    private String suffix = "";

    /**
     * The private constructor leaves construction to the static factories, each of which sets a
     * control type.
     */
    private RptEntityMetaFieldContent(){}

    /**
     * 获取文本字段
     * @param id
     * @param number
     * @param name
     * @param fieldName
     * @param maxLength
     * @param suffix 前缀，可空
     * @return
     */
    public static RptEntityMetaFieldContent getTextFieldContent(String id
            , String number
            , String name
            , String fieldName
            , int maxLength
            , String suffix) {

        RptEntityMetaFieldContent fieldContent = new RptEntityMetaFieldContent();
        fieldContent.setControlType(FieldControlType.TEXT.getValue());
        setBaseMsg(fieldContent,id,number,name,fieldName);
        // A non-positive length falls back to 50, so 0 or -1 gives 50 while 200 stays 200.
        fieldContent.setMaxLength((maxLength <=0) ? 50 : maxLength);

        // A null suffix is stored as an empty string by the setter.
        fieldContent.setSuffix(suffix);
        return fieldContent;
    }

    /**
     * 获取多语文本控件
     * @param id
     * @param number
     * @param name
     * @param fieldName
     * @param maxLength
     * @return
     */
    public static RptEntityMetaFieldContent getMulLenTextFieldContent(String id
            , String number
            , String name
            , String fieldName
            , int maxLength) {

        RptEntityMetaFieldContent fieldContent = new RptEntityMetaFieldContent();
        fieldContent.setControlType(FieldControlType.MUL_LANG_TEXT.getValue());
        setBaseMsg(fieldContent,id,number,name,fieldName);
        // This uses the same fallback to 50 as the plain text field; no suffix is set here, so it
        // keeps its empty default.
        fieldContent.setMaxLength((maxLength <=0) ? 50 : maxLength);
        return fieldContent;
    }


    /**
     * 获取大文本字段
     * @param id
     * @param number
     * @param name
     * @param fieldName
     * @param suffix 前缀，可空
     * @return
     */
    public static RptEntityMetaFieldContent getLargeTextFieldContent(String id
            , String number
            , String name
            , String fieldName
            , String suffix) {

        RptEntityMetaFieldContent fieldContent = new RptEntityMetaFieldContent();
        fieldContent.setControlType(FieldControlType.LARGE_TEXT.getValue());
        // Large text gets no maximum length, so it stays at the int default of 0.
        setBaseMsg(fieldContent,id,number,name,fieldName);

        // The suffix follows the same null-to-empty rule as the other factories that accept one.
        fieldContent.setSuffix(suffix);
        return fieldContent;
    }

    /**
     * 获取整数字段
     * @param id
     * @param number
     * @param name
     * @param fieldName
     * @return
     */
    public static RptEntityMetaFieldContent getIntegerFieldContent(String id
            , String number
            , String name
            , String fieldName) {

        // The integer, long, decimal, date and time factories set only the control type and
        // identity, leaving maximum length and time zone type at 0.
        RptEntityMetaFieldContent fieldContent = new RptEntityMetaFieldContent();
        fieldContent.setControlType(FieldControlType.INTEGER.getValue());
        setBaseMsg(fieldContent,id,number,name,fieldName);
        return fieldContent;
    }

    /**
     * 获取长整数字段
     * @param id
     * @param number
     * @param name
     * @param fieldName
     * @return
     */
    public static RptEntityMetaFieldContent getLongFieldContent(String id
            , String number
            , String name
            , String fieldName) {

        RptEntityMetaFieldContent fieldContent = new RptEntityMetaFieldContent();
        // Long fields use the big integer control type.
        fieldContent.setControlType(FieldControlType.BIGINT.getValue());
        setBaseMsg(fieldContent,id,number,name,fieldName);
        return fieldContent;
    }

    /**
     * 获取小数字段
     * @param id
     * @param number
     * @param name
     * @param fieldName
     * @return
     */
    public static RptEntityMetaFieldContent getDecimalFieldContent(String id
            , String number
            , String name
            , String fieldName) {

        // No precision or scale is recorded; only the control type and identity are set.
        RptEntityMetaFieldContent fieldContent = new RptEntityMetaFieldContent();
        fieldContent.setControlType(FieldControlType.DECIMAL.getValue());
        setBaseMsg(fieldContent,id,number,name,fieldName);
        return fieldContent;
    }

    /**
     * 获取日期字段
     * @param id
     * @param number
     * @param name
     * @param fieldName
     * @return
     */
    public static RptEntityMetaFieldContent getDateFieldContent(String id
            , String number
            , String name
            , String fieldName) {

        RptEntityMetaFieldContent fieldContent = new RptEntityMetaFieldContent();
        fieldContent.setControlType(FieldControlType.DATE.getValue());
        setBaseMsg(fieldContent,id,number,name,fieldName);
        return fieldContent;
    }

    /**
     * 获取日期时间字段
     * @param id
     * @param number
     * @param name
     * @param fieldName
     * @return
     */
    public static RptEntityMetaFieldContent getDateTimeFieldContent(String id
            , String number
            , String name
            , String fieldName
            , int timeZoneTransType) {

        RptEntityMetaFieldContent fieldContent = new RptEntityMetaFieldContent();
        fieldContent.setControlType(FieldControlType.DATE_TIME.getValue());
        // The conversion type is stored as given with no range check; this is the only factory
        // that sets it, so every other kind keeps 0.
        fieldContent.setTimeZoneTransType(timeZoneTransType);
        setBaseMsg(fieldContent,id,number,name,fieldName);
        return fieldContent;
    }

    /**
     * 获取时间字段
     * @param id
     * @param number
     * @param name
     * @param fieldName
     * @return
     */
    public static RptEntityMetaFieldContent getTimeFieldContent(String id
            , String number
            , String name
            , String fieldName) {

        RptEntityMetaFieldContent fieldContent = new RptEntityMetaFieldContent();
        fieldContent.setControlType(FieldControlType.TIME.getValue());
        setBaseMsg(fieldContent,id,number,name,fieldName);
        return fieldContent;
    }

    /**
     * 获取复选框字段
     * @param id
     * @param number
     * @param name
     * @param fieldName
     * @return
     */
    public static RptEntityMetaFieldContent getCheckBoxFieldContent(String id
            , String number
            , String name
            , String fieldName) {

        RptEntityMetaFieldContent fieldContent = new RptEntityMetaFieldContent();
        fieldContent.setControlType(FieldControlType.CHECKBOX.getValue());
        // A checkbox always gets a maximum length of 1, unlike the other fixed kinds, which stay
        // at 0.
        fieldContent.setMaxLength(1);
        setBaseMsg(fieldContent,id,number,name,fieldName);
        return fieldContent;
    }

    /**
     * 获取下拉字段
     * @param id
     * @param number
     * @param name
     * @param fieldName
     * @param fieldMaxLength
     * @param comboItems
     * @return
     */
    public static RptEntityMetaFieldContent getComboFieldContent(String id
            , String number
            , String name
            , String fieldName
            , int fieldMaxLength
            , List<ComboItemContent> comboItems) {

        RptEntityMetaFieldContent fieldContent = new RptEntityMetaFieldContent();
        fieldContent.setControlType(FieldControlType.COMBO.getValue());
        // The list reference is stored as passed, so later changes by the caller show through, and
        // a null list stays null.
        fieldContent.setComboItems(comboItems);
        setBaseMsg(fieldContent,id,number,name,fieldName);
        // The length is taken as given with no default, so 0 stays 0 here, unlike in the text
        // factories.
        fieldContent.setMaxLength(fieldMaxLength);
        return fieldContent;
    }

    /**
     * 获取多选下拉字段
     * @param id
     * @param number
     * @param name
     * @param fieldName
     * @param fieldMaxLength
     * @param comboItems
     * @return
     */
    public static RptEntityMetaFieldContent getMulComboFieldContent(String id
            , String number
            , String name
            , String fieldName
            , int fieldMaxLength
            , List<ComboItemContent> comboItems) {

        RptEntityMetaFieldContent fieldContent = new RptEntityMetaFieldContent();
        // This matches the single combo factory except for the multi-select control type.
        fieldContent.setControlType(FieldControlType.MUL_COMBO.getValue());
        fieldContent.setComboItems(comboItems);
        setBaseMsg(fieldContent,id,number,name,fieldName);
        fieldContent.setMaxLength(fieldMaxLength);
        return fieldContent;
    }

    /**
     * 获取基础资料字段
     * @param id
     * @param number
     * @param name
     * @param fieldName
     * @param refBaseDataNum
     * @param baseDataIdType
     * @param suffix 前缀，可空
     * @return
     */
    public static RptEntityMetaFieldContent getBaseDataFieldContent(String id
            , String number
            , String name
            , String fieldName
            , String refBaseDataNum
            , String baseDataIdType
            , String suffix) {

        RptEntityMetaFieldContent fieldContent = new RptEntityMetaFieldContent();
        fieldContent.setControlType(FieldControlType.BASE_DATA.getValue());
        // The referenced entity's number is turned into its metadata id at build time by a lookup
        // in the entity category; the object keeps only the id, not the number.
        String refBaseDataId = MetadataDao.getIdByNumber(refBaseDataNum, MetaCategory.Entity);
        fieldContent.setRefBaseDataId(refBaseDataId);
        // The primary key type string is stored unchecked.
        fieldContent.setBaseDataIdType(baseDataIdType);

        fieldContent.setSuffix(suffix);

        // Identity attributes are set last here, which has no effect on the fields above because
        // they are independent.
        setBaseMsg(fieldContent,id,number,name,fieldName);
        return fieldContent;
    }

    /**
     * Every factory uses this helper to fill the four identity attributes; it does no checks, so
     * nulls pass through.
     */
    private static void setBaseMsg(RptEntityMetaFieldContent fieldContent
            , String id
            , String number
            , String name
            , String fieldName) {
        fieldContent.setId(id);
        fieldContent.setNumber(number);
        fieldContent.setName(name);
        fieldContent.setFieldName(fieldName);
    }



    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public List<ComboItemContent> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItemContent> comboItems) {
        this.comboItems = comboItems;
    }

    public String getRefBaseDataId() {
        return refBaseDataId;
    }

    public void setRefBaseDataId(String refBaseDataId) {
        this.refBaseDataId = refBaseDataId;
    }

    public String getBaseDataIdType() {
        return baseDataIdType;
    }

    public void setBaseDataIdType(String baseDataIdType) {
        this.baseDataIdType = baseDataIdType;
    }

    public String getSuffix() {
        return suffix;
    }

    /**
     * Null is turned into the empty string, so the value stays non-null after any set, matching
     * the field initializer.
     */
    public void setSuffix(String suffix) {
        if (suffix == null) {
            this.suffix = "";
        } else {
            this.suffix = suffix;
        }
    }

    public int getTimeZoneTransType() {
        return timeZoneTransType;
    }

    public void setTimeZoneTransType(int timeZoneTransType) {
        this.timeZoneTransType = timeZoneTransType;
    }

    /**
     * 下拉条目
     */
    public static class ComboItemContent{
        /**
         * This is a plain holder for one combo entry; nothing here orders the entries or checks
         * the index.
         */
        private String caption;
        private String value;
        private int index;

        public String getCaption() {
            return caption;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }
    }

    /**
     * Every field is listed; combo entries print in Object's default form because the nested class
     * does not override toString.
     */
    @Override
    public String toString() {
        return "RptEntityMetaFieldContent{" +
                "id='" + id + '\'' +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", controlType='" + controlType + '\'' +
                ", fieldName='" + fieldName + '\'' +
                ", maxLength=" + maxLength +
                ", timeZoneTransType=" + timeZoneTransType +
                ", comboItems=" + comboItems +
                ", refBaseDataId='" + refBaseDataId + '\'' +
                ", baseDataIdType='" + baseDataIdType + '\'' +
                ", suffix='" + suffix + '\'' +
                '}';
    }
}
