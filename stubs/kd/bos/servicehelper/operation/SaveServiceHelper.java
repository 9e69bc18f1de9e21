/*
 * Stand-in for the host platform's SaveServiceHelper (kd.bos), not its code: stores into the store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class SaveServiceHelper {
    /** Gives a row without id a new one, stores a copy and returns the saved objects. */
    public static Object[] save(DynamicObject[] objects) {
        return MemoryStore.save(objects);
    }

    public static void update(DynamicObject[] objects) {
        MemoryStore.save(objects);
    }

    public static void update(DynamicObject object) {
        MemoryStore.save(new DynamicObject[]{object});
    }
}
