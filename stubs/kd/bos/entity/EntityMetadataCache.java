// Stand-in for the host platform's EntityMetadataCache (kd.bos), written for this project's callers.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;

/**
 * Entity metadata by entity number. A type comes from what a run registered or, on first use, from
 * the classpath resource {@code schema/<number>.json}.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, BasedataEntityType> MINIMAL = new ConcurrentHashMap<>();
    private static final Set<String> NO_RESOURCE = ConcurrentHashMap.newKeySet();

    protected EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = find(number);
        if (type == null) {
            throw new KDBizException("Entity metadata not found: " + number);
        }
        return type;
    }

    /** The registered or classpath type, or null. */
    public static MainEntityType find(String number) {
        if (number == null) {
            return null;
        }
        MainEntityType type = TYPES.get(number);
        if (type != null || NO_RESOURCE.contains(number)) {
            return type;
        }
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = EntityMetadataCache.class.getClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream("schema/" + number + ".json")) {
            if (in == null) {
                NO_RESOURCE.add(number);
                return null;
            }
            return register(JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new KDBizException("Cannot read schema of " + number + ": " + e.getMessage());
        }
    }

    public static boolean exists(String number) {
        return find(number) != null;
    }

    /** The type a reference to the entity resolves to: its schema, or a minimal id/number/name type. */
    public static MainEntityType getRefType(String number) {
        MainEntityType type = find(number);
        if (type != null) {
            return type;
        }
        return MINIMAL.computeIfAbsent(number, EntitySchemaLoader::minimal);
    }

    public static MainEntityType register(JSONObject schema) {
        MainEntityType type = EntitySchemaLoader.build(schema);
        TYPES.put(type.getName(), type);
        MINIMAL.remove(type.getName());
        NO_RESOURCE.remove(type.getName());
        return type;
    }

    /** Registers one schema object or an array of them (JSON text). */
    public static void register(String json) {
        Object parsed = JSON.parse(json);
        if (parsed instanceof JSONArray) {
            for (Object o : (JSONArray) parsed) {
                register((JSONObject) o);
            }
        } else {
            register((JSONObject) parsed);
        }
    }

    public static void clear() {
        TYPES.clear();
        MINIMAL.clear();
        NO_RESOURCE.clear();
    }

    public static String getBizAppNumber(String number) {
        return getDataEntityType(number).getBizAppNumber();
    }
}
