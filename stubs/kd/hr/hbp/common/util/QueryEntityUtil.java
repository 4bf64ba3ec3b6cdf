// Stand-in for the HR module's QueryEntityUtil (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;

public class QueryEntityUtil {
    protected QueryEntityUtil() {
    }

    /**
     * The value converted to the field value type (null stays null; a value that cannot be
     * converted is returned unchanged).
     */
    public static Object convertDataValueType(DataTypeEnum type, Object value, Object format, HRComplexObjContext context) {
        if (value == null || type == null) {
            return value;
        }
        try {
            switch (type) {
                case INTEGER:
                    return (int) DynamicObject.toLong(value);
                case LONG:
                    return DynamicObject.toLong(value);
                case BIGDECIMAL:
                    return DynamicObject.toDecimal(value);
                case BOOLEAN:
                    return DynamicObject.toBool(value);
                case DATETIME:
                    return DynamicObject.toDate(value);
                default:
                    return DynamicObject.toStr(value);
            }
        } catch (RuntimeException e) {
            return value;
        }
    }
}
