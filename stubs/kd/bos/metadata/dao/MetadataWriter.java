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

    /**
     * Saves runtime metadata together; an entity metadata with a schema updates the data layer's entity.
     * "success" is false, with a "message", when a metadata without an id was left out.
     */
    public Map<String, Object> save(AbstractMetadata[] metadatas) {
        MetadataStore.saveRuntime(metadatas);
        int skipped = 0;
        for (AbstractMetadata metadata : metadatas == null ? new AbstractMetadata[0] : metadatas) {
            if (metadata == null || metadata.getId() == null) {
                skipped++;
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", skipped == 0);
        if (skipped > 0) {
            result.put("message", skipped + " metadata without id not saved.");
        }
        return result;
    }
}
