// Stand-in for the host platform's app metadata service helper (kd.bos.servicehelper), written for this project's callers.
package kd.bos.servicehelper.devportal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.AppStore;

public class AppMetaServiceHelper {

    private AppMetaServiceHelper() {
    }

    /** A copy of the app with an id, or null. */
    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean includeExt) {
        return AppStore.load(appId);
    }

    /** A copy of the app with an id, or null. */
    public static AppMetadata loadAppMetadataById(String appId, boolean includeExt) {
        return AppStore.load(appId);
    }

    public static AppMenuElement CreateBlankAppMenuElement() {
        AppMenuElement menu = new AppMenuElement();
        menu.setVisible("true");
        return menu;
    }

    /**
     * Saves an app. Menu ids and menu numbers must be unique within the app, and every menu needs
     * an id; otherwise nothing is saved and "success" is false with a "message".
     */
    public static Map<String, Object> save(AppMetadata app) {
        Map<String, Object> result = new HashMap<>(8);
        if (app == null || app.getId() == null) {
            result.put("success", Boolean.FALSE);
            result.put("message", "app metadata without id.");
            return result;
        }
        Set<String> ids = new HashSet<>();
        Set<String> numbers = new HashSet<>();
        for (AppMenuElement menu : app.getAppMenus()) {
            String problem = null;
            if (menu.getId() == null || menu.getId().isEmpty()) {
                problem = "a menu has no id.";
            } else if (!ids.add(menu.getId())) {
                problem = "menu id " + menu.getId() + " is used twice.";
            } else if (menu.getNumber() != null && !numbers.add(menu.getNumber())) {
                problem = "menu number " + menu.getNumber() + " is used twice.";
            }
            if (problem != null) {
                result.put("success", Boolean.FALSE);
                result.put("message", problem);
                return result;
            }
        }
        AppStore.save(app);
        result.put("success", Boolean.TRUE);
        result.put("id", app.getId());
        return result;
    }
}
