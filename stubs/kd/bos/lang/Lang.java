// Stand-in for the host platform's language enum (kd.bos.lang), written for this project's callers.
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN(Locale.SIMPLIFIED_CHINESE),
    zh_TW(Locale.TRADITIONAL_CHINESE),
    en_US(Locale.US);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    /** The language of the current request. */
    public static Lang get() {
        Lang lang = RequestContext.get().getLang();
        return lang == null ? zh_CN : lang;
    }

    /** The language for a number such as "en_US", or null when there is none. */
    public static Lang from(String number) {
        for (Lang lang : values()) {
            if (lang.name().equalsIgnoreCase(number)) {
                return lang;
            }
        }
        return null;
    }

    public Locale getLocale() {
        return locale;
    }
}
