/*
 * Describes one sort column for row ordering. It takes its alias, data type, direction and
 * output-remove flag from an OrderField, and its sort sequence from the report field. isCustom and
 * isDependSortField choose how a group reduce keeps the order value. A custom field keeps the
 * smallest BigDecimal. A depend-sort field keeps the head-most value for the order direction. A
 * field with neither flag is ignored.
 */
package kd.hr.hrptmc.business.repcalculate.algox.field;

import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hrptmc.business.repdesign.field.LatitudeField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;

/**
 * 排序字段
 */
public class AlgoXOrderAlgoXField extends AlgoXField {

    private static final long serialVersionUID = -8416887118633521623L;

    /**
     * 排序
     */
    protected String order;

    /**
     * 是否自定义字段
     */
    protected boolean isCustom;

    /**
     * 是否依赖现有字段排序
     */
    private boolean isDependSortField;

    /**
     * 是否输出时移除字段
     */
    protected boolean isOutputRemove;

    /**
     * 排序序号
     */
    private Integer orderSeq;

    /**
     * 构造方法,使用OrderField中的别名
     */
    public AlgoXOrderAlgoXField(OrderField orderField, ReportField reportField, boolean isCustom) {
        // The alias is the order alias passed through replaceAlgoxAlias, not the report field's
        // own alias.
        super(AlgoXFieldInfo.replaceAlgoxAlias(orderField.getOrderAlias()), reportField, orderField.getDataType());
        this.order = orderField.getOrder();
        this.isCustom = isCustom;
        this.isOutputRemove = orderField.isOutputRemove();
        // orderSeq starts as the report field's sort sequence and can be replaced through
        // setOrderSeq.
        this.orderSeq = reportField.getSortSeq();
    }

    /**
     * get LatitudeField
     */
    public LatitudeField getLatitudeField() {
        // The reduce function calls this on every row order field during the transpose check, so
        // reportField must be a LatitudeField or this throws.
        return (LatitudeField) this.reportField;
    }

    public String getOrder() {
        return order;
    }

    public boolean isCustom() {
        return isCustom;
    }

    public boolean isOutputRemove() {
        return isOutputRemove;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public void setCustom(boolean custom) {
        isCustom = custom;
    }

    public void setOutputRemove(boolean outputRemove) {
        isOutputRemove = outputRemove;
    }

    /**
     * This flag is false unless setDependSortField sets it, because the constructor never assigns
     * it.
     */
    public boolean isDependSortField() {
        return isDependSortField;
    }

    public void setDependSortField(boolean dependSortField) {
        isDependSortField = dependSortField;
    }

    public Integer getOrderSeq() {
        return orderSeq;
    }

    public void setOrderSeq(Integer orderSeq) {
        this.orderSeq = orderSeq;
    }

}
