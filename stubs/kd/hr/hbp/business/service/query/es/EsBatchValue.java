// Stand-in for the HR module's EsBatchValue (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.query.es;

import java.io.Serializable;

/**
 * One document for a batch save: its id and its fields. Null entries in the field array are
 * skipped when the document is stored.
 */
public class EsBatchValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object id;
    private final EsPropertyValue[] propertyValues;

    public EsBatchValue(Object id, EsPropertyValue[] propertyValues) {
        this.id = id;
        this.propertyValues = propertyValues == null ? new EsPropertyValue[0] : propertyValues;
    }

    public Object getId() {
        return id;
    }

    public EsPropertyValue[] getPropertyValues() {
        return propertyValues;
    }
}
