package kd.hr.hrptmc.common.model.anobj;

import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;

/**
 * An entity of an analysis object: the main entity (type "main") or an entity joined to it, placed in
 * the join tree by its long number (entity number, alias and long number are kept by the parent).
 */
public class JoinEntityBo extends JoinEntityCommonBo {

    private static final long serialVersionUID = 1L;

    private String id;

    private String anObjId;

    private String parentLongNumber;

    private int level;

    private String type;

    private boolean virtualEntity;

    private String displayName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAnObjId() {
        return anObjId;
    }

    public void setAnObjId(String anObjId) {
        this.anObjId = anObjId;
    }

    public String getParentLongNumber() {
        return parentLongNumber;
    }

    public void setParentLongNumber(String parentLongNumber) {
        this.parentLongNumber = parentLongNumber;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getVirtualEntity() {
        return virtualEntity;
    }

    public void setVirtualEntity(boolean virtualEntity) {
        this.virtualEntity = virtualEntity;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
