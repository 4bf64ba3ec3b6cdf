// Stand-in for the HR module's join condition row (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.model.complexobj;

import java.io.Serializable;

/**
 * One condition of a join: {@code leftField compareOp right}. When {@code rightField} is true the
 * right side is a field path (of the main or another joined entity), otherwise it is a literal
 * value (a comma separated list for "in"/"not in"). Rows are combined with their logic type
 * ("and" unless "or").
 */
public class HRComplexObjConditionRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private String leftField;

    private String right;

    private boolean rightField;

    private String compareOp = "=";

    private String logicType = "and";

    public HRComplexObjConditionRow() {
    }

    public HRComplexObjConditionRow(String leftField, String right, boolean rightField) {
        this.leftField = leftField;
        this.right = right;
        this.rightField = rightField;
    }

    public String getLeftField() {
        return leftField;
    }

    public void setLeftField(String leftField) {
        this.leftField = leftField;
    }

    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public boolean isRightField() {
        return rightField;
    }

    public void setRightField(boolean rightField) {
        this.rightField = rightField;
    }

    public String getCompareOp() {
        return compareOp;
    }

    public void setCompareOp(String compareOp) {
        this.compareOp = compareOp;
    }

    public String getLogicType() {
        return logicType;
    }

    public void setLogicType(String logicType) {
        this.logicType = logicType;
    }

    @Override
    public String toString() {
        return leftField + " " + compareOp + " " + (rightField ? right : "'" + right + "'");
    }
}
