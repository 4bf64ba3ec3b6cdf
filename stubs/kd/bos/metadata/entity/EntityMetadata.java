// Stand-in for the host platform's entity metadata (kd.bos.metadata), written for this project's callers.
package kd.bos.metadata.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;

/**
 * Runtime entity metadata. When the deployed content was an entity schema (JSON in the data
 * layer's schema format), the schema is kept so that saving the metadata updates the data layer.
 */
public class EntityMetadata extends AbstractMetadata {

    private static final long serialVersionUID = 1L;

    private final EntityElement rootEntity = new EntityElement();
    private JSONObject schema;

    public EntityElement getRootEntity() {
        return rootEntity;
    }

    /** The entity schema of the deployed content, or null when the content was not one. */
    public JSONObject getSchema() {
        return schema;
    }

    public void setSchema(JSONObject schema) {
        this.schema = schema;
    }

    @Override
    public MetaCategory getCategory() {
        return MetaCategory.Entity;
    }
}
