// Stand-in for the host platform's LocaleString (kd.bos), written for this project's callers.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

/**
 * A text in several languages. The current language is the request's (default zh_CN);
 * reading falls back to zh_CN, then GLang, then the first non-empty value.
 */
public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;
    public static final String DEFAULT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        if (value != null) {
            put(getCurrentLang(), value);
        }
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    /** The language texts are read and written in: the current request's language. */
    public static String getCurrentLang() {
        return Lang.get().name();
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString ls = new LocaleString();
        if (map != null) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) map).entrySet()) {
                Object v = e.getValue();
                ls.put(String.valueOf(e.getKey()), v == null ? null : String.valueOf(v));
            }
        }
        return ls;
    }

    @Override
    public String getLocaleValue() {
        String v = get(getCurrentLang());
        if (isBlank(v)) {
            v = get(DEFAULT_LANG);
        }
        if (isBlank(v)) {
            v = get("GLang");
        }
        if (isBlank(v)) {
            for (String s : values()) {
                if (!isBlank(s)) {
                    return s;
                }
            }
        }
        return v;
    }

    @Override
    public void setLocaleValue(String value) {
        put(getCurrentLang(), value);
    }

    @Override
    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public void setItem(String lang, String value) {
        put(lang, value);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
