// Stand-in for the HR module's query order field (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.complexobj.model;

import java.io.Serializable;

import kd.hr.hbp.common.model.complexobj.DataTypeEnum;

/**
 * How a plan's result is ordered on one field: the field alias, the column that holds the order
 * value (the alias itself, or a rank column for a custom order), its type, "asc" or "desc", and
 * whether that column is dropped before output.
 */
public class OrderField implements Serializable {

    private static final long serialVersionUID = 1L;

    private String alias;

    private String orderAlias;

    private DataTypeEnum dataType;

    private String order;

    private boolean outputRemove;

    public OrderField() {
    }

    public OrderField(String alias, String orderAlias, DataTypeEnum dataType, String order, boolean outputRemove) {
        this.alias = alias;
        this.orderAlias = orderAlias;
        this.dataType = dataType;
        this.order = order;
        this.outputRemove = outputRemove;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getOrderAlias() {
        return orderAlias;
    }

    public void setOrderAlias(String orderAlias) {
        this.orderAlias = orderAlias;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public boolean isOutputRemove() {
        return outputRemove;
    }

    public void setOutputRemove(boolean outputRemove) {
        this.outputRemove = outputRemove;
    }

    @Override
    public String toString() {
        return "OrderField{" + alias + " by " + orderAlias + " " + order + "}";
    }
}
