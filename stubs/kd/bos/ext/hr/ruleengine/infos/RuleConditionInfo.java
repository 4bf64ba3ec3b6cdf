// Stand-in for the host platform's HR rule-engine filter condition (kd.bos.ext.hr), written for this project's callers.
package kd.bos.ext.hr.ruleengine.infos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A filter: its conditions, the logic items that join them, and the logic as text with its type.
 */
public class RuleConditionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<ConditionInfo> conditionList = new ArrayList<>();
    private List<ConditionExpressInfo> conditionExpressList = new ArrayList<>();
    private String conditionExpressStr;
    private String conditionExpressType;

    public List<ConditionInfo> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<ConditionInfo> conditionList) {
        this.conditionList = conditionList == null ? new ArrayList<ConditionInfo>() : conditionList;
    }

    public List<ConditionExpressInfo> getConditionExpressList() {
        return conditionExpressList;
    }

    public void setConditionExpressList(List<ConditionExpressInfo> conditionExpressList) {
        this.conditionExpressList = conditionExpressList;
    }

    public String getConditionExpressStr() {
        return conditionExpressStr;
    }

    public void setConditionExpressStr(String conditionExpressStr) {
        this.conditionExpressStr = conditionExpressStr;
    }

    public String getConditionExpressType() {
        return conditionExpressType;
    }

    public void setConditionExpressType(String conditionExpressType) {
        this.conditionExpressType = conditionExpressType;
    }
}
