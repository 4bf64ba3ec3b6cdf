// Stand-in for the host platform's DBRoute (kd.bos): the name of a database route.
package kd.bos.db;

import java.io.Serializable;

public class DBRoute implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DBRoute && String.valueOf(routeKey).equalsIgnoreCase(String.valueOf(((DBRoute) o).routeKey));
    }

    @Override
    public int hashCode() {
        return String.valueOf(routeKey).toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
