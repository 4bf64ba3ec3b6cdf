// Stand-in for the host platform's internationalisation service interface (kd.bos.inte), written for this project's callers.
package kd.bos.inte.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IInteService {

    List<EnabledLang> getEnabledLang();

    /** The user's time zone record; its "number" is the zone id, e.g. "Asia/Shanghai". */
    DynamicObject getUserTimezone(long userId);

    String getDateFormat(long userId);

    /** Holds "timeFormat", e.g. "HH:mm:ss". */
    Map<String, String> getTimeFormat(long userId);
}
