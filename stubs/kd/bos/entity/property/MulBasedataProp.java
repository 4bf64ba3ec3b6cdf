// Stand-in for the host platform's MulBasedataProp (kd.bos), written for this project's callers.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class MulBasedataProp extends DynamicCollectionProperty {
    private static final long serialVersionUID = 1L;
    private String baseEntityId;
    private DynamicObjectType complexType;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The referenced base-data type (the type of each row's "fbasedataid"). */
    public DynamicObjectType getComplexType() {
        return complexType != null || baseEntityId == null ? complexType : EntityMetadataCache.getRefType(baseEntityId);
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }
}
