// Stand-in for the host platform's DataEntityBase (kd.bos), written for this project's callers.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public abstract class DataEntityBase implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Object getPkValue();

    public abstract DataEntityState getDataEntityState();
}
