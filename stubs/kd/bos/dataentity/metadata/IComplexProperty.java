// Stand-in for the host platform's IComplexProperty (kd.bos), written for this project's callers.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IComplexProperty extends IDataEntityProperty {
    DynamicObjectType getComplexType();
}
