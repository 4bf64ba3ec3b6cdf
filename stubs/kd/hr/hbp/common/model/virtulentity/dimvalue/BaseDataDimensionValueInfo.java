// Stand-in for the HR module's base data dimension value (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.model.virtulentity.dimvalue;

/**
 * A base data value of a column dimension: id, name and number.
 */
public class BaseDataDimensionValueInfo extends DimensionValueInfo {

    private static final long serialVersionUID = 1L;

    private String number;

    public BaseDataDimensionValueInfo() {
    }

    public BaseDataDimensionValueInfo(String id, String name, String number) {
        super(id, name);
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
