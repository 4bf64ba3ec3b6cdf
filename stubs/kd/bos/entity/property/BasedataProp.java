// Stand-in for the host platform's BasedataProp (kd.bos), written for this project's callers.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicComplexProperty {
    private static final long serialVersionUID = 1L;
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The referenced base-data type, looked up by number when first asked. */
    @Override
    public DynamicObjectType getComplexType() {
        DynamicObjectType t = super.getComplexType();
        return t != null || baseEntityId == null ? t : EntityMetadataCache.getRefType(baseEntityId);
    }
}
