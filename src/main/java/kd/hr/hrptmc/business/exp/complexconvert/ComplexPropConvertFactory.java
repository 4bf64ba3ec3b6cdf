/*
 * Maps a complex-property type constant to a new converter instance on every call. Types matching
 * none of the constants yield null, which callers must check for, and a null type fails on the
 * equals call.
 */
package kd.hr.hrptmc.business.exp.complexconvert;

import kd.hr.hrptmc.common.model.exp.RptRefComplexPropBo;

/**
 * 复杂属性转换器工厂
 */
public class ComplexPropConvertFactory {


    /**
     * Matching uses equals on the caller's string, so constants match exactly and
     * case-sensitively, checked in the order listed.
     */
    public static BaseComplexPropConvert produceConvert(String type) {
        if (type.equals(RptRefComplexPropBo.TYPE_NORMAL)) {
            return new ComplexNormalConvert();
        } else if (type.equals(RptRefComplexPropBo.TYPE_MAIN_ENTRY)) {
            return new ComplexOneToEntryConvert();
        } else if (type.equals(RptRefComplexPropBo.TYPE_CONDITION)) {
            return new ComplexConditionConvert();
        } else if (type.equals(RptRefComplexPropBo.TYPE_EXPR)) {
            return new ComplexExprConvert();
        } else if (type.equals(RptRefComplexPropBo.TYPE_ENTRY_FIELD)) {
            return new ComplexEntryPropConvert();
        } else if (type.equals(RptRefComplexPropBo.TYPE_CUSTOM_SORT)) {
            return new ComplexCustomSortConvert();
        } else if (type.equals(RptRefComplexPropBo.TYPE_CONDITION_STYLE)) {
            return new ComplexConditionStyleConvert();
        } else if (type.equals(RptRefComplexPropBo.TYPE_JOIN_CONDITION)) {
            return new ComplexJoinConditionConvert();
        }
        return null;
    }




}
