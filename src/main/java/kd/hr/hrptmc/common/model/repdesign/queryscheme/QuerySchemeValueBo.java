/*
 * One saved condition of a query scheme, pairing the QuerySchemeFieldBo it filters on with the
 * compare operator and the value; the field bean is held by reference, so a condition and its
 * field settings travel together.
 */
package kd.hr.hrptmc.common.model.repdesign.queryscheme;

import java.io.Serializable;

/**
 * One condition of a query scheme: a field, an operator and the value.
 */
public class QuerySchemeValueBo implements Serializable {

    /**
     * Fixed at 1L; changing it makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private QuerySchemeFieldBo querySchemeFieldBo;

    /**
     * EnumOperatorEnum.getEnum maps this String back to a constant and returns null for a null or
     * unknown code, so a caller must handle null.
     */
    private String compare;

    private String value;

    /**
     * value and name are stored side by side; name is not derived from value here.
     */
    private String name;

    private String baseDataId;

    private String secondDateType;

    /**
     * Primitive boolean, so it reads false when never set.
     */
    private boolean containSub;

    public QuerySchemeFieldBo getQuerySchemeFieldBo() {
        return querySchemeFieldBo;
    }

    public void setQuerySchemeFieldBo(QuerySchemeFieldBo querySchemeFieldBo) {
        this.querySchemeFieldBo = querySchemeFieldBo;
    }

    public String getCompare() {
        return compare;
    }

    public void setCompare(String compare) {
        this.compare = compare;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBaseDataId() {
        return baseDataId;
    }

    public void setBaseDataId(String baseDataId) {
        this.baseDataId = baseDataId;
    }

    public String getSecondDateType() {
        return secondDateType;
    }

    public void setSecondDateType(String secondDateType) {
        this.secondDateType = secondDateType;
    }

    public boolean getContainSub() {
        return containSub;
    }

    public void setContainSub(boolean containSub) {
        this.containSub = containSub;
    }
}
