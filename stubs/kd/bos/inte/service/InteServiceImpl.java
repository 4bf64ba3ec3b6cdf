// Stand-in for the host platform's internationalisation service (kd.bos.inte), written for this project's callers.
package kd.bos.inte.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.lang.Lang;

/**
 * Languages and user formats come from settings (system properties): "kd.inte.langs" (comma
 * separated language numbers, default "zh_CN,en_US"), "kd.inte.timezone" (default the JVM zone),
 * "kd.inte.dateFormat" (default "yyyy-MM-dd") and "kd.inte.timeFormat" (default "HH:mm:ss").
 * A user's own setting "kd.inte.&lt;key&gt;.&lt;userId&gt;" wins over the common one.
 */
public class InteServiceImpl implements IInteService {

    private static final DynamicObjectType TIMEZONE_TYPE = createTimezoneType();

    @Override
    public List<EnabledLang> getEnabledLang() {
        String setting = System.getProperty("kd.inte.langs", "zh_CN,en_US");
        Locale current = Lang.get().getLocale();
        List<EnabledLang> langs = new ArrayList<>();
        for (String number : setting.split(",")) {
            String trimmed = number.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            Lang lang = Lang.from(trimmed);
            String name = lang == null ? trimmed : lang.getLocale().getDisplayName(current);
            langs.add(new EnabledLang(lang == null ? trimmed : lang.name(), name));
        }
        return langs;
    }

    @Override
    public DynamicObject getUserTimezone(long userId) {
        String zoneId = setting("timezone", userId, TimeZone.getDefault().getID());
        TimeZone zone = TimeZone.getTimeZone(zoneId);
        DynamicObject timezone = new DynamicObject(TIMEZONE_TYPE);
        timezone.set("number", zone.getID());
        timezone.set("name", zone.getDisplayName(Lang.get().getLocale()));
        return timezone;
    }

    @Override
    public String getDateFormat(long userId) {
        return setting("dateFormat", userId, "yyyy-MM-dd");
    }

    @Override
    public Map<String, String> getTimeFormat(long userId) {
        Map<String, String> format = new HashMap<>(4);
        format.put("timeFormat", setting("timeFormat", userId, "HH:mm:ss"));
        return format;
    }

    private static String setting(String key, long userId, String defaultValue) {
        String userValue = System.getProperty("kd.inte." + key + "." + userId);
        if (userValue != null && !userValue.trim().isEmpty()) {
            return userValue.trim();
        }
        return System.getProperty("kd.inte." + key, defaultValue);
    }

    private static DynamicObjectType createTimezoneType() {
        DynamicObjectType type = new DynamicObjectType("inte_timezone");
        type.addProperty(new DynamicSimpleProperty("number", String.class, null));
        type.addProperty(new DynamicSimpleProperty("name", String.class, null));
        return type;
    }
}
