// Stand-in for the HR module's sort field info (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.model.complexobj;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * How the query is ordered on one field: "asc", "desc", or "custom" with the values in their
 * wanted order ({@link #getValue()}).
 */
public class SortFieldInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String SORTORD_ASC = "asc";

    public static final String SORTORD_DESC = "desc";

    public static final String SORTORD_USER_DEFINED = "custom";

    private String fieldAlias;

    private String sortord;

    private int seq;

    private Long reportId;

    private Long fieldId;

    private String valueType;

    private List<String> value;

    private boolean dependSort;

    private DataTypeEnum dataType;

    private List<String> dependSortSourceFields = new ArrayList<>(2);

    public SortFieldInfo() {
    }

    public SortFieldInfo(String fieldAlias, String sortord) {
        this.fieldAlias = fieldAlias;
        this.sortord = sortord;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getSortord() {
        return sortord;
    }

    public void setSortord(String sortord) {
        this.sortord = sortord;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public List<String> getValue() {
        return value;
    }

    public void setValue(List<String> value) {
        this.value = value;
    }

    public boolean isDependSort() {
        return dependSort;
    }

    public void setDependSort(boolean dependSort) {
        this.dependSort = dependSort;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public List<String> getDependSortSourceFields() {
        return dependSortSourceFields;
    }

    public void setDependSortSourceFields(List<String> dependSortSourceFields) {
        this.dependSortSourceFields = dependSortSourceFields;
    }

    /** Records a field that is ordered by this one (this field is its sort helper). */
    public void addDependSortSourceField(String fieldAlias) {
        if (!dependSortSourceFields.contains(fieldAlias)) {
            dependSortSourceFields.add(fieldAlias);
        }
    }

    @Override
    public String toString() {
        return "SortFieldInfo{" + fieldAlias + " " + sortord + ", seq=" + seq + ", value=" + value + "}";
    }
}
