/*
 * Extends the shared query field bean with what a pivoted index needs: the alias and name of the
 * pivot dimension, the dimension value this index stands for and the alias of the index being
 * pivoted. Each accessor reads or writes one string without checks.
 */
package kd.hr.hrptmc.common.model.anobj;

import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

/**
 * An index field made by pivoting: one index for one value of the pivot dimension.
 */
public class PivotIndexFieldBo extends QueryFieldCommonBo {

    private static final long serialVersionUID = 1L;

    private String pivotDimAlias;

    private String pivotDimName;

    /**
     * Together with pivotIndexAlias, this value records which index and which dimension value this
     * field stands for.
     */
    private String pivotDimVal;

    private String pivotIndexAlias;

    public String getPivotDimAlias() {
        return pivotDimAlias;
    }

    public void setPivotDimAlias(String pivotDimAlias) {
        this.pivotDimAlias = pivotDimAlias;
    }

    public String getPivotDimName() {
        return pivotDimName;
    }

    public void setPivotDimName(String pivotDimName) {
        this.pivotDimName = pivotDimName;
    }

    public String getPivotDimVal() {
        return pivotDimVal;
    }

    public void setPivotDimVal(String pivotDimVal) {
        this.pivotDimVal = pivotDimVal;
    }

    public String getPivotIndexAlias() {
        return pivotIndexAlias;
    }

    public void setPivotIndexAlias(String pivotIndexAlias) {
        this.pivotIndexAlias = pivotIndexAlias;
    }
}
