/*
 * Describes one report field as a Serializable bean. It covers the field's ids, localised names,
 * owning entity, path, key type, index and value types, sorting, format, display, style,
 * alignment, summary and nested child fields. Most members are plain accessors, but three getters
 * compute their result. getValueType prefers sourceValueType, getAlign falls back on type, and
 * getParamType maps controlType and complexType through ControlType2ParamType when no paramType is
 * stored. The two underscore methods classify base-data fields by complexType and the ending of
 * fieldPath. Several members start with defaults, so a fresh instance is not all nulls.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hrptmc.business.repdesign.enums.ControlType2ParamType;
import kd.hr.hrptmc.business.repdesign.enums.ParamTypeEnum;

public class FieldInfo implements Serializable {

    private static final long serialVersionUID = 1337332101538490330L;


    /**
     * fieldId and rowFieldId are stored independently; this class never derives one from the
     * other.
     */
    private String fieldId;
    private String rowFieldId;
    // 字段名称
    private LocaleString name;
    // 显示名称
    private LocaleString displayName;
    // 对象名称
    private String entityNumber;
    // 关联基础资料
    private String baseDataNum;
    // 字段编号
    private String number;
    /**
     * numberAlias sits beside number, but nothing here keeps the two in step.
     */
    private String numberAlias;
    // 字段路径
    private String fieldPath;
    // KEY类型
    private String type;
    // 指标类型
    private String idxType = "0";
    /**
     * Read through getParamType, which may compute a value when this is empty, so the stored value
     * and the getter can differ; toString prints the stored one.
     */
    private String paramType;
    // 是否分组字段
    private boolean groupField;
    /**
     * groupFieldId is kept apart from the groupField flag; setting one does not change the other.
     */
    private String groupFieldId;
    private String calculateField;
    // 指标取值类型
    private String valueType;
    /**
     * When not blank, this overrides valueType in getValueType, so calling setValueType alone has
     * no visible effect while sourceValueType is set.
     */
    private String sourceValueType;
    // 引用类型
    private String complexType;
    //控件类型，取值见 FieldControlType
    private String controlType;
    //指标类型算法
    private String algorithm;

    /**
     * sort, customSort and fieldSortInfo are separate members, and this class has no rule for
     * which one takes precedence.
     */
    private String sort;
    private CustomSortInfo customSort;
    private FieldSortInfo fieldSortInfo;

    /**
     * Starts as "0" rather than null, so callers reading it on a fresh instance get a value.
     */
    private String fieldSrc = "0";

    // 格式
    private DataFormatInfo dataFormat;
    // 显示方式
    private String displayMode = "tile";
    // 版本
    private String orgVersionDate = "curdate";

    // 引用字段是否合并
    private boolean mergeRef = false;

    //空列是否显示
    private boolean showEmptyCol = false;

    /**
     * A primitive boolean starting false, read through getPivotIndex.
     */
    private boolean pivotIndex = false;

    /**
     * Null until set; callers must check for null before iterating it.
     */
    private List<ReportStyleMapInfo> styleMaps;

    //对齐
    private String align;
    //汇总
    private String summaryChar;

    /**
     * Child fields of the same type. This list must not contain this object or any ancestor,
     * because toString prints children recursively.
     */
    private List<FieldInfo> fields;

    /**
     * A primitive boolean, so it reads as false until set.
     */
    private boolean splitDateSub;

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldSrc() {
        return fieldSrc;
    }

    public void setFieldSrc(String fieldSrc) {
        this.fieldSrc = fieldSrc;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumberAlias() {
        return numberAlias;
    }

    public void setNumberAlias(String numberAlias) {
        this.numberAlias = numberAlias;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValueType() {
        // isNotBlank treats a blank sourceValueType as absent. Example: with valueType "1" and
        // sourceValueType "2" this returns "2"; with sourceValueType " " it returns "1".
        if(StringUtils.isNotBlank(sourceValueType)){
            return sourceValueType;
        }
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getSourceValueType() {
        return sourceValueType;
    }

    public void setSourceValueType(String sourceValueType) {
        this.sourceValueType = sourceValueType;
    }

    public String getComplexType() {
        return complexType;
    }

    public void setComplexType(String complexType) {
        this.complexType = complexType;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public boolean getMergeRef() {
        return mergeRef;
    }

    public void setMergeRef(boolean mergeRef) {
        this.mergeRef = mergeRef;
    }

    public DataFormatInfo getDataFormat() {
        return dataFormat;
    }

    public void setDataFormat(DataFormatInfo dataFormat) {
        this.dataFormat = dataFormat;
    }

    public String getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(String displayMode) {
        this.displayMode = displayMode;
    }

    public String getOrgVersionDate() {
        return orgVersionDate;
    }

    public void setOrgVersionDate(String orgVersionDate) {
        this.orgVersionDate = orgVersionDate;
    }

    public String getRowFieldId() {
        return rowFieldId;
    }

    public void setRowFieldId(String rowFieldId) {
        this.rowFieldId = rowFieldId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getFieldPath() {
        return fieldPath;
    }

    public void setFieldPath(String fieldPath) {
        this.fieldPath = fieldPath;
    }

    public String getBaseDataNum() {
        return baseDataNum;
    }

    public void setBaseDataNum(String baseDataNum) {
        this.baseDataNum = baseDataNum;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public CustomSortInfo getCustomSort() {
        return customSort;
    }

    public void setCustomSort(CustomSortInfo customSort) {
        this.customSort = customSort;
    }

    public FieldSortInfo getFieldSortInfo() {
        return fieldSortInfo;
    }

    public void setFieldSortInfo(FieldSortInfo fieldSortInfo) {
        this.fieldSortInfo = fieldSortInfo;
    }

    public boolean getShowEmptyCol() {
        return showEmptyCol;
    }

    public void setShowEmptyCol(boolean showEmptyCol) {
        this.showEmptyCol = showEmptyCol;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public boolean getPivotIndex() {
        return pivotIndex;
    }

    public void setPivotIndex(boolean pivotIndex) {
        this.pivotIndex = pivotIndex;
    }

    public String getIdxType() {
        return idxType;
    }

    public void setIdxType(String idxType) {
        this.idxType = idxType;
    }

    public List<ReportStyleMapInfo> getStyleMaps() {
        return styleMaps;
    }

    public void setStyleMaps(List<ReportStyleMapInfo> styleMaps) {
        this.styleMaps = styleMaps;
    }

    public String getAlign() {
        // Only an empty align gets a default: type "2" gives "right" and type "1" gives "left".
        // Any other type returns the stored align, null or empty, unchanged. Example: align null,
        // type "2" gives "right"; align "center", type "2" gives "center".
        if (StringUtils.isEmpty(align)) {
            if ("2".equals(type)) {
                return "right";
            } else if ("1".equals(type)) {
                return "left";
            }
        }
        return align;
    }

    public void setAlign(String align) {
        this.align = align;
    }

    public String getParamType() {
        // A value is computed only when paramType is empty and controlType is not. controlType is
        // resolved with FieldControlType.getFieldControlTypeByValue, complexType with
        // FieldComplexType.getEnum, and the pair is mapped to a ParamTypeEnum. The result is not
        // stored, so each call computes it again.
        if(StringUtils.isEmpty(this.paramType) && StringUtils.isNotEmpty(this.controlType)){
            ParamTypeEnum paramType = ControlType2ParamType.controlType2ParamType(FieldControlType.getFieldControlTypeByValue(this.controlType),
                    FieldComplexType.getEnum(this.complexType));
            // getType is called directly on the mapped result, so the mapping must return a
            // ParamTypeEnum for every control and complex type pair that reaches this line.
            return paramType.getType();
        }
        // This stored value may be null when both paramType and controlType are empty.
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    /**
     * Returns true for admin-org, base-data or historical-base-data complex types whose fieldPath
     * ends in ".id". The path is read only after the type matches, and for such fields it must not
     * be null. Example: a base-data type with path "dept.id" gives true; with "dept.name" it gives
     * false.
     */
    public boolean _isBaseDataId() {
        return (FieldComplexType.ADMIN_ORG.getValue().equals(this.getComplexType())
                || FieldComplexType.BASE_DATA.getValue().equals(this.getComplexType())
                || FieldComplexType.HIS_BASE_DATA.getValue().equals(this.getComplexType()))
                && this.fieldPath.endsWith(".id");
    }

    /**
     * 是否基础资料（含行政组织）的名称或编码字段
     */
    public boolean _isBaseData() {
        // Uses the same complex-type test as _isBaseDataId but matches paths ending in ".name" or
        // ".number". A path cannot end in both, so the two methods never both return true for one
        // field. Example: "dept.number" gives true here and false there.
        return (FieldComplexType.ADMIN_ORG.getValue().equals(this.getComplexType())
                || FieldComplexType.BASE_DATA.getValue().equals(this.getComplexType())
                || FieldComplexType.HIS_BASE_DATA.getValue().equals(this.getComplexType())) && (this.fieldPath.endsWith(".name")
                || this.fieldPath.endsWith(".number"));
    }

    public String getSummaryChar() {
        return summaryChar;
    }

    public void setSummaryChar(String summaryChar) {
        this.summaryChar = summaryChar;
    }

    public List<FieldInfo> getFields() {
        return fields;
    }

    public void setFields(List<FieldInfo> fields) {
        this.fields = fields;
    }

    public boolean getGroupField() {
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

    public String getCalculateField() {
        return calculateField;
    }

    public void setCalculateField(String calculateField) {
        this.calculateField = calculateField;
    }

    public boolean getSplitDateSub() {
        return splitDateSub;
    }

    public void setSplitDateSub(boolean splitDateSub) {
        this.splitDateSub = splitDateSub;
    }

    @Override
    public String toString() {
        // Prints the stored paramType, valueType and align rather than the getter results, so the
        // output can differ from what those getters return.
        return "FieldInfo{" +
                "fieldId='" + fieldId + '\'' +
                ", rowFieldId='" + rowFieldId + '\'' +
                ", name=" + name +
                ", displayName=" + displayName +
                ", entityNumber='" + entityNumber + '\'' +
                ", baseDataNum='" + baseDataNum + '\'' +
                ", number='" + number + '\'' +
                ", numberAlias='" + numberAlias + '\'' +
                ", fieldPath='" + fieldPath + '\'' +
                ", type='" + type + '\'' +
                ", idxType='" + idxType + '\'' +
                ", paramType='" + paramType + '\'' +
                ", groupField=" + groupField +
                ", groupFieldId='" + groupFieldId + '\'' +
                ", calculateField='" + calculateField + '\'' +
                ", valueType='" + valueType + '\'' +
                ", sourceValueType='" + sourceValueType + '\'' +
                ", complexType='" + complexType + '\'' +
                ", controlType='" + controlType + '\'' +
                ", algorithm='" + algorithm + '\'' +
                ", sort='" + sort + '\'' +
                ", customSort=" + customSort +
                ", fieldSortInfo=" + fieldSortInfo +
                ", fieldSrc='" + fieldSrc + '\'' +
                ", dataFormat=" + dataFormat +
                ", displayMode='" + displayMode + '\'' +
                ", orgVersionDate='" + orgVersionDate + '\'' +
                ", mergeRef=" + mergeRef +
                ", showEmptyCol=" + showEmptyCol +
                ", pivotIndex=" + pivotIndex +
                ", styleMaps=" + styleMaps +
                ", align='" + align + '\'' +
                ", summaryChar='" + summaryChar + '\'' +
                ", fields=" + fields +
                ", splitDateSub=" + splitDateSub +
                '}';
    }
}
