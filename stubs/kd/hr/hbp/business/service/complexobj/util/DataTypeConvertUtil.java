// Stand-in for the HR module's value conversion to stored form (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.complexobj.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.hr.hbp.business.function.service.FormulaEvaluator;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;

/**
 * Converts values to the Java type a column of the given value type stores.
 */
public final class DataTypeConvertUtil {

    private DataTypeConvertUtil() {
    }

    /** The value as stored for the type; null stays null, text that does not convert stays text. */
    public static Object toConvertDbStore(DataTypeEnum dataType, Object value) {
        if (value == null || dataType == null) {
            return value;
        }
        try {
            switch (dataType) {
                case INTEGER:
                    return "".equals(value) ? null : FormulaEvaluator.toNumber(value).intValue();
                case LONG:
                    return "".equals(value) ? null : FormulaEvaluator.toNumber(value).longValue();
                case BIGDECIMAL:
                    return "".equals(value) ? null : FormulaEvaluator.toNumber(value);
                case BOOLEAN:
                    return value instanceof Boolean ? value : FormulaEvaluator.toBool(value);
                case DATETIME:
                    Date date = FormulaEvaluator.toDate(value);
                    return date == null ? null : new Timestamp(date.getTime());
                case STRING:
                case LOCALESTRING:
                default:
                    return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
            }
        } catch (RuntimeException e) {
            return value;
        }
    }
}
