/*
 * Carries one column head built for a source row: whether the row matched it, whether it is a
 * subtotal or total head, and the head string used as the prefix of result field names.
 */
package kd.hr.hrptmc.business.repcalculate.algox.func;

class ColumnHead {
    private boolean isHit;

    private boolean isSummary;

    private String columnHeadStr;

    public ColumnHead(boolean isHit, boolean isSummary, String columnHeadStr) {
        this.isHit = isHit;
        this.isSummary = isSummary;
        this.columnHeadStr = columnHeadStr;
    }

    public boolean isHit() {
        return isHit;
    }

    public boolean isSummary() {
        return isSummary;
    }

    public String getColumnHeadStr() {
        return columnHeadStr;
    }
}
