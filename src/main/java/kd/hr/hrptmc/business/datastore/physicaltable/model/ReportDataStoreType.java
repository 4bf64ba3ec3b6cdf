package kd.hr.hrptmc.business.datastore.physicaltable.model;

/**
 * Column types of a store table. getType() is the SQL type name written into the create
 * statement (the length or precision is added by ReportDataStoreFieldBo) and saved as the
 * mapping's table field type.
 */
public enum ReportDataStoreType {

    INT("INT"),

    BIGINT("BIGINT"),

    DECIMAL("DECIMAL"),

    CHAR("CHAR"),

    VARCHAR("VARCHAR"),

    NVARCHAR("NVARCHAR"),

    TEXT("TEXT"),

    DATETIME("DATETIME");

    private final String type;

    ReportDataStoreType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
