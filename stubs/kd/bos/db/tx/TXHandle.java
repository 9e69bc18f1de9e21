/*
 * Stand-in for the host platform's TXHandle (kd.bos), not its code: after markRollback, close puts
 * the store back as it was when the handle was opened.
 */
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class TXHandle implements AutoCloseable {
    private final Map<String, Map<String, DynamicObject>> opened = MemoryStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            MemoryStore.restore(opened);
        }
    }
}
