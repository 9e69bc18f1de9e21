/*
 * Stand-in for the host platform's OperationServiceHelper (kd.bos), not its code: the "save"
 * operation stores the objects; the stand-in validates nothing, so a save that returns went through.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] objects, Object option) {
        if (!"save".equals(operationKey)) {
            throw new UnsupportedOperationException("operation " + operationKey);
        }
        MemoryStore.save(objects);
        return new OperationResult(true);
    }
}
