// Stand-in for the HR module's QueryFieldCommonBo (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hbp.common.model.complexobj.TimeZoneInfo;

/**
 * A field chosen for a query: id, owning entity, alias (entity alias and property path, e.g.
 * "hrpi_person.gender.name"), path (entity number and property path), name, complex, value and
 * control type, base data entity, and the time zone handling of date-time fields.
 */
public class QueryFieldCommonBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String entityNumber;
    private String fieldAlias;
    private String fieldPath;
    private LocaleString fieldName;
    private String complexType;
    private String valueType;
    private String controlType;
    private String baseDataNum;
    private TimeZoneInfo timeZoneInfo;

    public QueryFieldCommonBo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getFieldPath() {
        return fieldPath;
    }

    public void setFieldPath(String fieldPath) {
        this.fieldPath = fieldPath;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }

    public String getComplexType() {
        return complexType;
    }

    public void setComplexType(String complexType) {
        this.complexType = complexType;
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

    public String getBaseDataNum() {
        return baseDataNum;
    }

    public void setBaseDataNum(String baseDataNum) {
        this.baseDataNum = baseDataNum;
    }

    public TimeZoneInfo getTimeZoneInfo() {
        return timeZoneInfo;
    }

    public void setTimeZoneInfo(TimeZoneInfo timeZoneInfo) {
        this.timeZoneInfo = timeZoneInfo;
    }

    /**
     * The name filter conditions (HR rule conditions) use for this field: the entity number, "#"
     * and the field alias, e.g. "hrpi_person#hrpi_person.gender.name"; the alias alone when the
     * entity number is empty.
     */
    @JSONField(serialize = false)
    public String getHRFilterParam() {
        if (entityNumber == null || entityNumber.isEmpty()) {
            return fieldAlias;
        }
        return entityNumber + "#" + fieldAlias;
    }
}
