// Stand-in for the host platform's DataEntityState (kd.bos), written for this project's callers.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Map;

/**
 * Whether an object was read from the store (so a save updates it) or is new, and its row as the
 * store last handed it out or took it: a save writes only the properties that differ from that row.
 */
public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean fromDatabase;
    private transient Map<String, Object> storedRow;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** The row the store last gave or took for this object (null: written whole on save). */
    public Map<String, Object> getStoredRow() {
        return storedRow;
    }

    public void setStoredRow(Map<String, Object> storedRow) {
        this.storedRow = storedRow;
    }
}
