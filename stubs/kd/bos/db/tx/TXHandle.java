// Stand-in for the host platform's TXHandle (kd.bos): one transaction scope; commits on close unless marked for rollback.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public class TXHandle implements AutoCloseable {

    private final TXHandle outer;
    private final boolean owner;
    private final Map<String, Connection> connections;
    private boolean rollback;
    private boolean closed;

    TXHandle(TXHandle outer, boolean owner) {
        this.outer = outer;
        this.owner = owner;
        this.connections = owner || outer == null ? new LinkedHashMap<>() : outer.connections;
    }

    Map<String, Connection> getConnections() {
        return connections;
    }

    public void markRollback() {
        rollback = true;
        if (!owner && outer != null) {
            outer.markRollback();
        }
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this, outer);
        if (!owner) {
            return;
        }
        for (Connection connection : connections.values()) {
            try {
                if (rollback) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
                connection.close();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        connections.clear();
    }
}
