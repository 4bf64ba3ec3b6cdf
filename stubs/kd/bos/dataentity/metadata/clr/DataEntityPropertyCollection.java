// Stand-in for the host platform's DataEntityPropertyCollection (kd.bos), written for this project's callers.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The properties of one type, in declaration order, found by name (case-insensitive). */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    public DataEntityPropertyCollection() {
    }

    public DataEntityPropertyCollection(Collection<? extends IDataEntityProperty> props) {
        super(props);
    }

    public IDataEntityProperty get(String name) {
        if (name == null) {
            return null;
        }
        for (IDataEntityProperty p : this) {
            if (name.equalsIgnoreCase(p.getName())) {
                return p;
            }
        }
        return null;
    }
}
