// Stand-in for the host platform's DataEntityState (kd.bos), written for this project's callers.
package kd.bos.dataentity.entity;

import java.io.Serializable;

/** Whether an object was read from the store (so a save updates it) or is new. */
public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
