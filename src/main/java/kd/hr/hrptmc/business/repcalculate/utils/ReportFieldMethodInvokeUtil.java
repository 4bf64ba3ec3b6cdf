package kd.hr.hrptmc.business.repcalculate.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hrptmc.business.repdesign.field.ReportField;

/**
 * report field method invoke util.
 * @see ReportField
 * @see ReportFieldUtils
 */
public class ReportFieldMethodInvokeUtil {

    private static final Log LOGGER = LogFactory.getLog(ReportFieldMethodInvokeUtil.class);

    /**
     * 输入一个字段，然后输入一个方法名称.
     * 反射调用该方法名称，获得set
     *
     * @param reportField 报表字段
     * @param methodName 方法名称
     * @return set
     */
    public static <T extends ReportField> Set<String> invokeSetMethod(T reportField, String methodName) {
        try {
            // Only public no-argument methods, inherited ones included, are found; any other name
            // is logged and yields an empty set.
            Method method = reportField.getClass().getMethod(methodName);
            Object methodResult = method.invoke(reportField);

            // A null or non-Set result also falls through to the empty set, and element types are
            // not checked.
            if (methodResult instanceof Set) {
                return (Set<String>) methodResult;
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            LOGGER.error(e);
        }
        return new HashSet<>(0);
    }

    /**
     * invoke method
     * @param <T> reportField
     * @param <R> returnType
     * @param reportField reportField
     * @param methodName methodName
     * @param returnType returnType
     * @return R
     */
    public static <T extends ReportField, R> R invokeMethod(T reportField, String methodName, Class<R> returnType) {
        try {
            Method method = reportField.getClass().getMethod(methodName);
            Object result = method.invoke(reportField);
            // A null result casts to null, but a result of another type throws ClassCastException,
            // which is not caught here.
            return returnType.cast(result);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            LOGGER.error(e);
        }
        // Reflection failures return null, so callers must check for it.
        return null;
    }
}
