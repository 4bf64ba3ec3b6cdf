// Stand-in for the HR module's search index SortField (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.query.es.storage;

import java.io.Serializable;

/**
 * A sort on one index field, ascending or descending, optionally inside a nested object path.
 */
public class SortField implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String path;
    private final String name;
    private final boolean asc;

    public SortField(String name, boolean asc) {
        this(null, name, asc);
    }

    public SortField(String path, String name, boolean asc) {
        this.path = path;
        this.name = name;
        this.asc = asc;
    }

    /** The nested object path, or null for a plain field. */
    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public boolean isAsc() {
        return asc;
    }

    @Override
    public String toString() {
        return name + (asc ? " asc" : " desc");
    }
}
