/*
 * Stand-in for the host platform's OperationServiceHelper (kd.bos), not its code: the "save"
 * operation stores the objects.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class OperationServiceHelper {
    public static void executeOperate(String operationKey, String entityName, DynamicObject[] objects, Object option) {
        if (!"save".equals(operationKey)) {
            throw new UnsupportedOperationException("operation " + operationKey);
        }
        MemoryStore.save(objects);
    }
}
