// Stand-in for the host platform's HR rule-engine condition expression item (kd.bos.ext.hr), written for this project's callers.
package kd.bos.ext.hr.ruleengine.infos;

import java.io.Serializable;

/**
 * One item of the logic of a filter: brackets, the condition name and the logical link to the next.
 */
public class ConditionExpressInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String leftBracket;
    private String name;
    private String rightBracket;
    private String logical;

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLogical() {
        return logical;
    }

    public void setLogical(String logical) {
        this.logical = logical;
    }
}
