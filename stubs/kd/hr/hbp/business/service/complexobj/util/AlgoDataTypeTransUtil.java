// Stand-in for the HR module's value type to algo type mapping (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.complexobj.util;

import kd.bos.algo.DataType;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;

/**
 * Maps field value types to algo column types and back.
 */
public final class AlgoDataTypeTransUtil {

    private AlgoDataTypeTransUtil() {
    }

    public static DataType getDataType(String dataTypeKey) {
        return getDataType(DataTypeEnum.of(dataTypeKey));
    }

    public static DataType getDataType(DataTypeEnum dataTypeEnum) {
        if (dataTypeEnum == null) {
            return DataType.StringType;
        }
        switch (dataTypeEnum) {
            case INTEGER:
                return DataType.IntegerType;
            case LONG:
                return DataType.LongType;
            case BIGDECIMAL:
                return DataType.BigDecimalType;
            case BOOLEAN:
                return DataType.BooleanType;
            case DATETIME:
                return DataType.DateType;
            default:
                return DataType.StringType;
        }
    }

    public static DataTypeEnum getDataTypeEnum(DataType dataType) {
        if (dataType == null) {
            return DataTypeEnum.STRING;
        }
        if (dataType == DataType.IntegerType) {
            return DataTypeEnum.INTEGER;
        }
        if (dataType == DataType.LongType) {
            return DataTypeEnum.LONG;
        }
        if (dataType == DataType.BigDecimalType || dataType == DataType.DoubleType) {
            return DataTypeEnum.BIGDECIMAL;
        }
        if (dataType == DataType.BooleanType) {
            return DataTypeEnum.BOOLEAN;
        }
        if (dataType == DataType.DateType || dataType == DataType.TimestampType) {
            return DataTypeEnum.DATETIME;
        }
        return DataTypeEnum.STRING;
    }
}
