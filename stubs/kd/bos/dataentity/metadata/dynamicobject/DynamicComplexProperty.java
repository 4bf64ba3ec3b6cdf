// Stand-in for the host platform's DynamicComplexProperty (kd.bos), written for this project's callers.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;

/** A reference to one object of another type, kept by id ("xxx_id" is the companion id property). */
public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType complexType;
    private DynamicSimpleProperty refIdProp;

    public DynamicComplexProperty() {
        setPropertyType(DynamicObject.class);
    }

    public DynamicComplexProperty(String name, DynamicObjectType complexType) {
        super(name, DynamicObject.class, null);
        this.complexType = complexType;
    }

    @Override
    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    public DynamicSimpleProperty getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(DynamicSimpleProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    public String getRefIdPropName() {
        return refIdProp == null ? null : refIdProp.getName();
    }
}
