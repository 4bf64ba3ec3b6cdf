// Stand-in for the host platform's QuerySelectField (kd.bos), written for this project's callers.
package kd.bos.entity.mulentities;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/** One field a query entity selects: its alias path and display name. */
public class QuerySelectField implements Serializable {
    private static final long serialVersionUID = 1L;
    private String alias;
    private LocaleString displayName;

    public QuerySelectField() {
    }

    public QuerySelectField(String alias, LocaleString displayName) {
        this.alias = alias;
        this.displayName = displayName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }
}
