// Stand-in for the host platform's database instance of an account (kd.bos.dc), written for this project's callers.
package kd.bos.dc.api.model;

import java.io.Serializable;

public class DBInstance implements Serializable {

    private static final long serialVersionUID = 1L;

    private String routeKey;
    private String dbtype;
    private String dbInstance;
    private String readOnly = "0";

    public DBInstance() {
    }

    public DBInstance(String routeKey, String dbtype, String dbInstance) {
        this.routeKey = routeKey;
        this.dbtype = dbtype;
        this.dbInstance = dbInstance;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    /** The database type code of the instance. */
    public String getDbtype() {
        return dbtype;
    }

    public void setDbtype(String dbtype) {
        this.dbtype = dbtype;
    }

    /** The database (schema) name of the instance; the name keeps the host's spelling. */
    public String getDBInsatnce() {
        return dbInstance;
    }

    public void setDBInsatnce(String dbInstance) {
        this.dbInstance = dbInstance;
    }

    /** "1" for a read-only instance. */
    public String getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(String readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public String toString() {
        return "DBInstance{routeKey=" + routeKey + ", dbtype=" + dbtype + ", db=" + dbInstance + ", readOnly=" + readOnly + "}";
    }
}
