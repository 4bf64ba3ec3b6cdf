// Stand-in for the host platform's service locator (kd.bos.service), written for this project's callers.
package kd.bos.service;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.inte.api.IInteService;
import kd.bos.inte.service.InteServiceImpl;

/**
 * Hands out one instance per service interface: one found through java.util.ServiceLoader, else
 * the host's own implementation this stand-in knows.
 */
public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private ServiceFactory() {
    }

    public static Object getService(Class<?> serviceClass) {
        Object service = SERVICES.get(serviceClass);
        if (service != null) {
            return service;
        }
        for (Object loaded : ServiceLoader.load(serviceClass)) {
            SERVICES.putIfAbsent(serviceClass, loaded);
            return SERVICES.get(serviceClass);
        }
        if (serviceClass == IInteService.class) {
            SERVICES.putIfAbsent(serviceClass, new InteServiceImpl());
            return SERVICES.get(serviceClass);
        }
        throw new IllegalStateException("No service registered for " + serviceClass.getName());
    }
}
