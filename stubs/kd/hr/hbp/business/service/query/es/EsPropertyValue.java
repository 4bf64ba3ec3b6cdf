// Stand-in for the HR module's EsPropertyValue (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.query.es;

import java.io.Serializable;

/**
 * One field of a document written to the search index: name, type and value.
 */
public class EsPropertyValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final EsDataType dataType;
    private final Object value;

    public EsPropertyValue(String name, EsDataType dataType, Object value) {
        this.name = name;
        this.dataType = dataType;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public EsDataType getDataType() {
        return dataType;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "(" + dataType + ")=" + value;
    }
}
