// Stand-in for the HR module's HRPlugInProxyFactory (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Finds the plug-ins of an extension point: the implementations of the plug-in interface
 * registered in META-INF/services.
 */
public class HRPlugInProxyFactory {

    private HRPlugInProxyFactory() {
    }

    /**
     * @param caller       the calling object (may be null)
     * @param pluginType   the plug-in interface
     * @param extPointName the extension point name
     * @param filter       a plug-in class name to keep only that plug-in, or null for all
     */
    public static <T> HRPluginProxy<T> create(Object caller, Class<T> pluginType, String extPointName, Object filter) {
        List<T> plugins = new ArrayList<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (T plugin : ServiceLoader.load(pluginType, loader == null ? pluginType.getClassLoader() : loader)) {
            if (filter == null || plugin.getClass().getName().equals(String.valueOf(filter))) {
                plugins.add(plugin);
            }
        }
        return new HRPluginProxy<>(extPointName, plugins);
    }
}
