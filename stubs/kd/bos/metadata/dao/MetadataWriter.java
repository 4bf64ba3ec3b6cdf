// Stand-in for the host platform's metadata writer (kd.bos.metadata), written for this project's callers.
package kd.bos.metadata.dao;

import java.util.HashMap;
import java.util.Map;

import kd.bos.metadata.AbstractMetadata;

public class MetadataWriter {

    private final String modelType;

    public MetadataWriter(String modelType) {
        this.modelType = modelType;
    }

    public String getModelType() {
        return modelType;
    }

    /** Saves runtime metadata together; an entity metadata with a schema updates the data layer's entity. */
    public Map<String, Object> save(AbstractMetadata[] metadatas) {
        MetadataStore.saveRuntime(metadatas);
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        return result;
    }
}
