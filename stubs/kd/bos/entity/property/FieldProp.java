// Stand-in for the host platform's FieldProp (kd.bos), written for this project's callers.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;
    private String filterControlType;

    /** The filter control of the field: schema "filtercontrol", else "enum" for combo fields, else "text". */
    public String getFilterControlType() {
        if (filterControlType != null) {
            return filterControlType;
        }
        return this instanceof ComboProp ? "enum" : "text";
    }

    public void setFilterControlType(String filterControlType) {
        this.filterControlType = filterControlType;
    }
}
