/*
 * Stand-in for the host platform's BusinessDataWriter (kd.bos), not its code.
 */
package kd.bos.data;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.MemoryStore;

public class BusinessDataWriter {
    public static Object[] save(MainEntityType type, Object[] objects) {
        return MemoryStore.save(Arrays.copyOf(objects, objects.length, DynamicObject[].class));
    }
}
