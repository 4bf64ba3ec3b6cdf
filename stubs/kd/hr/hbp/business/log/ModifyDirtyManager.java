// Stand-in for the HR module's ModifyDirtyManager (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Modification log of saved rows: init names the entity and operation, batchInsertLog records one
 * entry per row (entity, operation, id, time and the row's simple field values). The entries are
 * kept in this process and can be read with {@link #getLogs()}.
 */
public class ModifyDirtyManager {

    private static final Log LOGGER = LogFactory.getLog(ModifyDirtyManager.class);
    private static final List<Map<String, Object>> LOGS = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    private String entityNumber;
    private String operation;

    public void init(DynamicObjectType entityType, DynamicObject[] dataEntities, String operation) {
        this.entityNumber = entityType == null ? null : entityType.getName();
        this.operation = operation;
    }

    public void batchInsertLog(DynamicObject[] dataEntities) {
        if (dataEntities == null) {
            return;
        }
        Date now = new Date();
        for (DynamicObject data : dataEntities) {
            if (data == null) {
                continue;
            }
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("entity", entityNumber != null ? entityNumber : data.getDataEntityType().getName());
            entry.put("operation", operation);
            entry.put("pk", data.getPkValue());
            entry.put("time", now);
            Map<String, Object> values = new LinkedHashMap<>();
            for (IDataEntityProperty prop : data.getDataEntityType().getProperties()) {
                Object value = data.get(prop.getName());
                if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                        || value instanceof Date) {
                    values.put(prop.getName(), value);
                }
            }
            entry.put("values", values);
            LOGS.add(entry);
        }
        LOGGER.info("ModifyDirtyManager logged {} rows of {} ({})", dataEntities.length, entityNumber, operation);
    }

    /** A copy of all entries logged in this process. */
    public static List<Map<String, Object>> getLogs() {
        synchronized (LOGS) {
            return new ArrayList<>(LOGS);
        }
    }
}
