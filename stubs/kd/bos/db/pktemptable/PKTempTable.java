// Stand-in for the host platform's PKTempTable (kd.bos): a temporary table of primary keys used by long "in" filters.
package kd.bos.db.pktemptable;

public class PKTempTable {

    private final String tableName;

    public PKTempTable(String tableName) {
        this.tableName = tableName;
    }

    public String getTempTableName() {
        return tableName;
    }
}
