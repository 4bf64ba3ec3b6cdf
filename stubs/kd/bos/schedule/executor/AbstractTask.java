// Stand-in for the host platform's scheduler task base (kd.bos.schedule), written for this project's tasks.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;

/**
 * Base of a job task. The scheduler creates the task with its no-arg constructor and calls
 * {@link #execute(RequestContext, Map)} with the job's params.
 */
public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    /**
     * The handler the scheduler would send job messages to; none by default.
     */
    public MessageHandler getMessageHandle() {
        return null;
    }

    /**
     * Whether a failed run may be scheduled again; not by default.
     */
    public boolean isSupportReSchedule() {
        return false;
    }
}
