/*
 * Request for the child nodes under one tree node, keyed by the event getChildNodes and carrying
 * the parent's id, its administrative organization and the current node level.
 */
package kd.hr.hrptmc.business.repdesign.opt;

/**
 * @Description 显示子级树节点情况
 */
public class RptShowChildNodeInfo {
    private String eventKey = "getChildNodes";
    /**
     * With only the implicit constructor, parentId starts null and parentOrgId and currentLevel
     * start at 0 until their setters run.
     */
    private String parentId;//父节点ID
    private long parentOrgId;//父节点行政组织
    private int currentLevel;//当前节点级次

    public String getEventKey() {
        return eventKey;
    }

    public void setEventKey(String eventKey) {
        this.eventKey = eventKey;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public long getParentOrgId() {
        return parentOrgId;
    }

    public void setParentOrgId(long parentOrgId) {
        this.parentOrgId = parentOrgId;
    }

    public int getCurrentLevel() {
        return currentLevel;
    }

    public void setCurrentLevel(int currentLevel) {
        this.currentLevel = currentLevel;
    }
}
