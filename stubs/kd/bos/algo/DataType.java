// Stand-in for the host platform's data set column type (kd.bos.algo), written for this project's callers.
package kd.bos.algo;

import java.io.Serializable;
import java.sql.Types;

public final class DataType implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final DataType StringType = new DataType("String", Types.VARCHAR);
    public static final DataType LongType = new DataType("Long", Types.BIGINT);
    public static final DataType IntegerType = new DataType("Integer", Types.INTEGER);
    public static final DataType BigDecimalType = new DataType("BigDecimal", Types.DECIMAL);
    public static final DataType BooleanType = new DataType("Boolean", Types.BOOLEAN);
    public static final DataType DateType = new DataType("Date", Types.DATE);
    public static final DataType TimestampType = new DataType("Timestamp", Types.TIMESTAMP);
    public static final DataType DoubleType = new DataType("Double", Types.DOUBLE);
    public static final DataType NullType = new DataType("Null", Types.NULL);
    public static final DataType AnyType = new DataType("Any", Types.OTHER);

    private static final DataType[] ALL = {StringType, LongType, IntegerType, BigDecimalType, BooleanType,
            DateType, TimestampType, DoubleType, NullType, AnyType};

    private final String name;
    private final int sqlType;

    private DataType(String name, int sqlType) {
        this.name = name;
        this.sqlType = sqlType;
    }

    public String getName() {
        return name;
    }

    public int toSqlType() {
        return sqlType;
    }

    public static DataType fromSqlType(int sqlType) {
        switch (sqlType) {
            case Types.CHAR: case Types.NCHAR: case Types.VARCHAR: case Types.NVARCHAR:
            case Types.LONGVARCHAR: case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB:
                return StringType;
            case Types.BIGINT:
                return LongType;
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT:
                return IntegerType;
            case Types.DECIMAL: case Types.NUMERIC:
                return BigDecimalType;
            case Types.BOOLEAN: case Types.BIT:
                return BooleanType;
            case Types.DATE:
                return DateType;
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
                return TimestampType;
            case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
                return DoubleType;
            case Types.NULL:
                return NullType;
            default:
                return AnyType;
        }
    }

    /** Keeps the constants unique when a type travels through Java serialization. */
    private Object readResolve() {
        for (DataType type : ALL) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return this;
    }

    @Override
    public String toString() {
        return name;
    }
}
