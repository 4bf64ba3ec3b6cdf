/*
 * Carries a field of an analysis object cut down to its number, display name and value type, all
 * as strings, in a serializable bean without logic.
 */
package kd.hr.hrptmc.common.model.anobj;

import java.io.Serializable;

/**
 * A field of an analysis object reduced to number, name and value type.
 */
public class TempAnObjFieldBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;

    private String name;

    /**
     * Free text, and nothing here restricts its values.
     */
    private String type;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
