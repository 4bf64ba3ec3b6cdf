// Stand-in for the host platform's OrmLocaleValue (kd.bos), written for this project's callers.
package kd.bos.dataentity.entity;

import java.util.Map;

/** The value of a multilingual field of a DynamicObject. */
public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }

    public static OrmLocaleValue of(Object value) {
        OrmLocaleValue v = new OrmLocaleValue();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                v.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
        } else if (value != null) {
            v.setLocaleValue(String.valueOf(value));
        }
        return v;
    }
}
