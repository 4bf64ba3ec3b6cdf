// Stand-in for the HR module's KsqlJoinHint (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.enums.query;

/**
 * Join keywords for hand-built SQL.
 */
public enum KsqlJoinHint {
    LEFTJOIN("LEFT JOIN");

    private final String join;

    KsqlJoinHint(String join) {
        this.join = join;
    }

    public String getJoin() {
        return join;
    }
}
