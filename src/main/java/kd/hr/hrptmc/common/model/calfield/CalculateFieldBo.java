/*
 * Describes a calculated field owned by an analysis object or a report. It holds the field's
 * number, localized name, value and control types, its expression in stored and display form, and
 * what the expression refers to: entity fields, group fields, other calculated fields and preset
 * indexes. Referenced calculated fields are held as full CalculateFieldBo objects, so one field
 * can carry a nested tree of dependencies, and serializing it serializes that tree too. All
 * reference lists and the aggregation map start empty, so getters return non-null containers until
 * a setter replaces them.
 */
package kd.hr.hrptmc.common.model.calfield;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;

/**
 * A calculated field of an analysis object or a report: an expression over entity fields, group fields,
 * other calculated fields and preset indexes.
 */
public class CalculateFieldBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String fieldNumber;

    private LocaleString fieldName;

    private String valueType;

    private String controlType;

    /**
     * There are two owner ids, and the class does not require exactly one of them to be set.
     */
    private String anObjId;

    private String reportId;

    private String source;

    private String type;

    /**
     * expr and viewExpr are independent strings, so setting one does not update the other.
     */
    private String expr;

    private String viewExpr;

    private String calMethod;

    private String title;

    private String key;

    private String groupFieldId;

    /**
     * A primitive int that is 0 until set, whereas index below is boxed and stays null until set.
     */
    private int order;

    /**
     * Boxed, so null means no index was given. Unboxing it to int while it is null throws
     * NullPointerException.
     */
    private Integer index;

    /**
     * Boxed like index, so null, TRUE and FALSE are three distinct states. Unboxing null throws
     * NullPointerException.
     */
    private Boolean selected;

    /**
     * Both this flag and hideField are primitives and false until set.
     */
    private boolean groupField;

    private boolean hideField;

    private int dimCount;

    private List<String> refEntityFields = new ArrayList<>(10);

    private List<String> refGroupFields = new ArrayList<>(10);

    /**
     * Holds whole calculated field objects rather than ids. An object added here stays the same
     * instance, so changes to it are seen through every list that holds it.
     */
    private List<CalculateFieldBo> refCalculateFields = new ArrayList<>(10);

    private List<PreIndexBo> refPreIndexes = new ArrayList<>(10);

    /**
     * A HashMap sized 16 with string keys and values. It keeps no order, and putting an existing
     * key replaces that key's value.
     */
    private Map<String, String> aggregationMap = new HashMap<>(16);

    /**
     * Leaves every scalar field null, 0 or false, and only the four lists and the map are ready to
     * use.
     */
    public CalculateFieldBo() {
    }

    /**
     * Sets only the name and number, and every other field starts as in the no-arg constructor.
     */
    public CalculateFieldBo(LocaleString fieldName, String fieldNumber) {
        this.fieldName = fieldName;
        this.fieldNumber = fieldNumber;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getAnObjId() {
        return anObjId;
    }

    public void setAnObjId(String anObjId) {
        this.anObjId = anObjId;
    }

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getExpr() {
        return expr;
    }

    public void setExpr(String expr) {
        this.expr = expr;
    }

    public String getViewExpr() {
        return viewExpr;
    }

    public void setViewExpr(String viewExpr) {
        this.viewExpr = viewExpr;
    }

    public String getCalMethod() {
        return calMethod;
    }

    public void setCalMethod(String calMethod) {
        this.calMethod = calMethod;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getGroupFieldId() {
        return groupFieldId;
    }

    public void setGroupFieldId(String groupFieldId) {
        this.groupFieldId = groupFieldId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public boolean getGroupField() {
        return groupField;
    }

    public void setGroupField(boolean groupField) {
        this.groupField = groupField;
    }

    public boolean isHideField() {
        return hideField;
    }

    public void setHideField(boolean hideField) {
        this.hideField = hideField;
    }

    public int getDimCount() {
        return dimCount;
    }

    public void setDimCount(int dimCount) {
        this.dimCount = dimCount;
    }

    public List<String> getRefEntityFields() {
        return refEntityFields;
    }

    public void setRefEntityFields(List<String> refEntityFields) {
        this.refEntityFields = refEntityFields;
    }

    public List<String> getRefGroupFields() {
        return refGroupFields;
    }

    public void setRefGroupFields(List<String> refGroupFields) {
        this.refGroupFields = refGroupFields;
    }

    public List<CalculateFieldBo> getRefCalculateFields() {
        return refCalculateFields;
    }

    public void setRefCalculateFields(List<CalculateFieldBo> refCalculateFields) {
        this.refCalculateFields = refCalculateFields;
    }

    public List<PreIndexBo> getRefPreIndexes() {
        return refPreIndexes;
    }

    public void setRefPreIndexes(List<PreIndexBo> refPreIndexes) {
        this.refPreIndexes = refPreIndexes;
    }

    public Map<String, String> getAggregationMap() {
        return aggregationMap;
    }

    public void setAggregationMap(Map<String, String> aggregationMap) {
        this.aggregationMap = aggregationMap;
    }
}
