// Stand-in for the HR module's dimension value (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.model.virtulentity.dimvalue;

import java.io.Serializable;

/**
 * One value of a column dimension: its id, shown name and the value it is ordered by.
 */
public class DimensionValueInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    private Object referToOrderValue;

    public DimensionValueInfo() {
    }

    public DimensionValueInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getReferToOrderValue() {
        return referToOrderValue;
    }

    public void setReferToOrderValue(Object referToOrderValue) {
        this.referToOrderValue = referToOrderValue;
    }

    @Override
    public String toString() {
        return "DimensionValueInfo{id=" + id + ", name=" + name + "}";
    }
}
