// Stand-in for the host platform's ICollectionProperty (kd.bos), written for this project's callers.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface ICollectionProperty extends IDataEntityProperty {
    DynamicObjectType getItemType();
}
