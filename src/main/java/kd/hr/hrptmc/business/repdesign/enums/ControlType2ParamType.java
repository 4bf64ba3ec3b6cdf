/*
 * Maps a field's control type, refined by its complex type, to the filter parameter type used in
 * report design; control types not grouped here fall back to TEXT.
 */
package kd.hr.hrptmc.business.repdesign.enums;

import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;

public class ControlType2ParamType {

    /**
     * A null control type makes the switch throw NullPointerException, while a null complex type
     * is allowed and only fails the admin-org test.
     */
    public static ParamTypeEnum controlType2ParamType(FieldControlType fieldControlType, FieldComplexType fieldComplexType) {
        switch (fieldControlType) {
            case BASE_DATA:
            case USER:
            case ADDRESS:
            case HIS_BASE_DATA:
            case ADMIN_DIVISION:
            case HR_USER:
            case ORG:
                // 基础资料下的行政组织使用行政组织参数类型
                if (fieldComplexType == FieldComplexType.ADMIN_ORG){
                    return ParamTypeEnum.ADMINORG;
                }
                return ParamTypeEnum.BASEDATA;
            case TIME:
            case DATE:
            case DATE_TIME:
            case DATE_RANGE:
            case TIME_RANGE:
                return ParamTypeEnum.DATE;
            case COMBO:
            case MUL_COMBO:
                return ParamTypeEnum.ENUM;
            case INTEGER:
            case BIGINT:
            case DECIMAL:
            case STEPPER:
                return ParamTypeEnum.NUMBER;
            case CHECKBOX:
                return ParamTypeEnum.BOOLEAN;
            default:
                return ParamTypeEnum.TEXT;
        }
    }
}
