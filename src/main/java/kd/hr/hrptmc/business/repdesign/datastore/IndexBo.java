package kd.hr.hrptmc.business.repdesign.datastore;

import java.util.Arrays;

/**
 * An index to create on a store table: its name, the table and the columns in index order.
 * Indexes sort by column count, most columns first, then by name, so that when the list is
 * optimised an index whose columns lead a longer one is met after it and can be dropped.
 */
public class IndexBo implements Comparable<IndexBo> {

    private String indexName;

    private String tableName;

    private String[] fieldNames;

    public IndexBo(String indexName, String tableName, String... fieldNames) {
        this.indexName = indexName;
        this.tableName = tableName;
        this.fieldNames = fieldNames == null ? new String[0] : fieldNames;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String[] getFieldNames() {
        return fieldNames;
    }

    public void setFieldNames(String[] fieldNames) {
        this.fieldNames = fieldNames == null ? new String[0] : fieldNames;
    }

    @Override
    public int compareTo(IndexBo other) {
        int result = Integer.compare(other.fieldNames.length, this.fieldNames.length);
        if (result != 0) {
            return result;
        }
        String thisName = this.indexName == null ? "" : this.indexName;
        String otherName = other.indexName == null ? "" : other.indexName;
        return thisName.compareTo(otherName);
    }

    @Override
    public String toString() {
        return "IndexBo{" +
                "indexName='" + indexName + '\'' +
                ", tableName='" + tableName + '\'' +
                ", fieldNames=" + Arrays.toString(fieldNames) +
                '}';
    }
}
