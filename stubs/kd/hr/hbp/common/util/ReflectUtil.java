// Stand-in for the HR module's ReflectUtil (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

/**
 * Reflective calls that surface failures as unchecked exceptions.
 */
public class ReflectUtil {

    private ReflectUtil() {
    }

    /**
     * Calls the method on the target (null for a static method). A runtime exception thrown by the
     * method is rethrown as it is; any other failure becomes a KDBizException.
     */
    public static Object invoke(Object target, Method method, Object[] args) {
        try {
            if (!method.isAccessible()) {
                method.setAccessible(true);
            }
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new KDBizException(method.getName() + ": " + cause);
        } catch (IllegalAccessException e) {
            throw new KDBizException(method.getName() + ": " + e.getMessage());
        }
    }
}
