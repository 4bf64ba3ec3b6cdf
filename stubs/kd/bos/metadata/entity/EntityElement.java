// Stand-in for the host platform's root entity element of entity metadata (kd.bos.metadata), written for this project's callers.
package kd.bos.metadata.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * The root entity of an entity metadata: its number, name, table and database route.
 */
public class EntityElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private LocaleString name;
    private String tableName;
    private String dbRoute;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getdbRoute() {
        return dbRoute;
    }

    public void setdbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }
}
