// Stand-in for the HR module's HRPluginProxy (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The plug-ins registered for an extension point, called in turn.
 */
public class HRPluginProxy<T> {

    private final String extPointName;
    private final List<T> plugins;

    public HRPluginProxy(String extPointName, List<T> plugins) {
        this.extPointName = extPointName;
        this.plugins = plugins == null ? new ArrayList<T>() : plugins;
    }

    public String getExtPointName() {
        return extPointName;
    }

    public List<T> getPlugins() {
        return plugins;
    }

    /** Calls every plug-in and returns their results in order (empty without plug-ins). */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>(plugins.size());
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
