// Stand-in for the host platform's trace id helper (kd.bos.trace), written for this project's callers.
package kd.bos.trace.util;

import kd.bos.context.RequestContext;

/**
 * The trace id of the current request context.
 */
public class TraceIdUtil {

    private TraceIdUtil() {
    }

    public static String getCurrentTraceIdString() {
        RequestContext context = RequestContext.get();
        return context == null ? null : context.getTraceId();
    }
}
