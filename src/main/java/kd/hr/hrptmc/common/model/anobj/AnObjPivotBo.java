/*
 * Holds one pivot setting row of an analysis object as strings: the dimension, the dimension
 * value, the index and an index number. The row is tied to its object by a numeric id, and the
 * bean has no logic of its own.
 */
package kd.hr.hrptmc.common.model.anobj;

import java.io.Serializable;

/**
 * One pivot configuration row of an analysis object.
 */
public class AnObjPivotBo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive long, so a row whose owner was never set carries 0.
     */
    private long anObjId;

    private String pivotDim;

    private String pivotDimVal;

    private String pivotIndex;

    /**
     * Kept as a string like the other pivot values, and nothing here parses it.
     */
    private String pivotIndexNum;

    public long getAnObjId() {
        return anObjId;
    }

    public void setAnObjId(long anObjId) {
        this.anObjId = anObjId;
    }

    public String getPivotDim() {
        return pivotDim;
    }

    public void setPivotDim(String pivotDim) {
        this.pivotDim = pivotDim;
    }

    public String getPivotDimVal() {
        return pivotDimVal;
    }

    public void setPivotDimVal(String pivotDimVal) {
        this.pivotDimVal = pivotDimVal;
    }

    public String getPivotIndex() {
        return pivotIndex;
    }

    public void setPivotIndex(String pivotIndex) {
        this.pivotIndex = pivotIndex;
    }

    public String getPivotIndexNum() {
        return pivotIndexNum;
    }

    public void setPivotIndexNum(String pivotIndexNum) {
        this.pivotIndexNum = pivotIndexNum;
    }
}
