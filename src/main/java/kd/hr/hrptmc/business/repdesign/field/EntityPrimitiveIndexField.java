/*
 * Extends an entity property field with an aggregation function that starts as "sum" and can be
 * set fluently.
 */
package kd.hr.hrptmc.business.repdesign.field;

/**
 * 实体属性的度量字段
 */
public class EntityPrimitiveIndexField extends EntityPropField{

    private static final long serialVersionUID = 6229954341949282147L;

    /**
     * 创建数据集时使用的函数
     * 默认为sum
     */
    private String calcFunction = "sum";

    public String getCalcFunction() {
        return calcFunction;
    }

    /**
     * Returns this for chaining.
     */
    public EntityPrimitiveIndexField setCalcFunction(String calcFunction) {
        this.calcFunction = calcFunction;
        return this;
    }
}
