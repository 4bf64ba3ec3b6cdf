/*
 * Serializable bean for one mapping entry: every field is a String or LocaleString with no
 * default, so each is null until its setter runs, and nothing here checks one value against
 * another.
 */
package kd.hr.hrptmc.common.model.preindex;

import java.io.Serializable;
import kd.bos.dataentity.entity.LocaleString;

/**
 * How one dimension of a report maps onto a parameter of a preset index.
 */
public class DimMapEntryBo implements Serializable {

    /**
     * Fixed at 1L; changing it makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The dimension's display name as a LocaleString, while the other six fields are plain
     * Strings.
     */
    private LocaleString dim;

    private String dimNumber;

    private String dimType;

    /**
     * dimFrom and dimRealFrom are stored separately and neither is derived from the other here, so
     * a caller that needs both must set both.
     */
    private String dimFrom;

    private String dimRealFrom;

    private String paramRule;

    /**
     * Name of the preset index parameter this dimension is matched to; stored as given with no
     * lookup or check.
     */
    private String preIndexParam;

    public LocaleString getDim() {
        return dim;
    }

    public void setDim(LocaleString dim) {
        this.dim = dim;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public String getDimFrom() {
        return dimFrom;
    }

    public void setDimFrom(String dimFrom) {
        this.dimFrom = dimFrom;
    }

    public String getDimRealFrom() {
        return dimRealFrom;
    }

    public void setDimRealFrom(String dimRealFrom) {
        this.dimRealFrom = dimRealFrom;
    }

    public String getParamRule() {
        return paramRule;
    }

    public void setParamRule(String paramRule) {
        this.paramRule = paramRule;
    }

    public String getPreIndexParam() {
        return preIndexParam;
    }

    public void setPreIndexParam(String preIndexParam) {
        this.preIndexParam = preIndexParam;
    }
}
