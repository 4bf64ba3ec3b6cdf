/*
 * Describes one side bar entry of an analysis object: its id, owning object id, position and type.
 * When the entry stands for a group field, it also holds that field's id and position. Ids are
 * kept as strings, and each accessor reads or writes a single field.
 */
package kd.hr.hrptmc.common.model.anobj;

import java.io.Serializable;

/**
 * A side bar entry of an analysis object (a group field side bar refers to its group field).
 */
public class AnObjSideBar implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String anObjId;

    /**
     * Both positions are primitive ints, so an entry built without them sits at 0 and cannot be
     * told apart from one placed first.
     */
    private int index;

    private String type;

    private String groupFieldId;

    private int groupFieldIndex;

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

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGroupFieldId() {
        return groupFieldId;
    }

    public void setGroupFieldId(String groupFieldId) {
        this.groupFieldId = groupFieldId;
    }

    public int getGroupFieldIndex() {
        return groupFieldIndex;
    }

    public void setGroupFieldIndex(int groupFieldIndex) {
        this.groupFieldIndex = groupFieldIndex;
    }
}
