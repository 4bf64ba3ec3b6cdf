// Stand-in for the host platform's TX (kd.bos): transaction scopes over the SQL stand-in's connections.
package kd.bos.db.tx;

import java.sql.Connection;

public final class TX {

    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private TX() {
    }

    /** A new transaction of its own, apart from any outer one. */
    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle(CURRENT.get(), true);
        CURRENT.set(handle);
        return handle;
    }

    /** Joins the outer transaction where there is one, else starts one. */
    public static TXHandle required() {
        TXHandle outer = CURRENT.get();
        TXHandle handle = new TXHandle(outer, outer == null);
        CURRENT.set(handle);
        return handle;
    }

    static void pop(TXHandle handle, TXHandle outer) {
        if (CURRENT.get() == handle) {
            if (outer == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(outer);
            }
        }
    }

    /** The connection of the current transaction for a route, or null outside a transaction. */
    public static Connection getConnection(String routeKey) {
        TXHandle handle = CURRENT.get();
        return handle == null ? null : handle.getConnections().get(routeKey);
    }

    public static boolean inTransaction() {
        return CURRENT.get() != null;
    }

    public static void bindConnection(String routeKey, Connection connection) {
        CURRENT.get().getConnections().put(routeKey, connection);
    }
}
