// Stand-in for the host platform's OperationServiceImpl (kd.bos), written for this project's callers.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.DataStore;

/**
 * Runs an entity operation in-process: "save" writes the objects to the store, "delete" removes
 * them. Each call (operation, entity, ids, option variables) is kept so a run can show it.
 */
public class OperationServiceImpl {
    private static final Log LOG = LogFactory.getLog(OperationServiceImpl.class);
    private static final List<String> INVOCATIONS = Collections.synchronizedList(new ArrayList<String>());

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        try {
            if ("save".equalsIgnoreCase(operationKey) || "submit".equalsIgnoreCase(operationKey)) {
                DataStore.save(objs);
            } else if ("delete".equalsIgnoreCase(operationKey)) {
                for (DynamicObject obj : objs) {
                    DataStore.delete(obj.getDataEntityType().getName(), new Object[] {obj.getPkValue()});
                }
            } else {
                result.setSuccess(false);
                result.setMessage("Operation not supported: " + operationKey);
            }
        } catch (RuntimeException e) {
            LOG.error("operation " + operationKey + " failed", e);
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        for (DynamicObject obj : objs) {
            if (result.isSuccess()) {
                result.getSuccessPkIds().add(obj.getPkValue());
            }
            INVOCATIONS.add(operationKey + " " + obj.getDataEntityType().getName() + " " + obj.getPkValue() + " "
                    + (option == null ? "{}" : option.getVariables()));
        }
        return result;
    }

    /** What was invoked so far, one line per object: operation, entity, id, option variables. */
    public static List<String> getInvocations() {
        return new ArrayList<>(INVOCATIONS);
    }
}
