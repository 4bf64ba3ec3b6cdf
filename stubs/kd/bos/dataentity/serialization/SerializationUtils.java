// Stand-in for the host platform's SerializationUtils (kd.bos), written for this project's callers.
package kd.bos.dataentity.serialization;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/** JSON (fastjson) and Java serialization helpers. */
public class SerializationUtils {
    protected SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }

    public static byte[] serialize(Serializable obj) {
        return org.apache.commons.lang3.SerializationUtils.serialize(obj);
    }

    public static Object deserialize(byte[] data) {
        return org.apache.commons.lang3.SerializationUtils.deserialize(data);
    }

    public static Object deserialize(InputStream in) {
        return org.apache.commons.lang3.SerializationUtils.deserialize(in);
    }
}
