/*
 * Stand-in for the host platform's CollectionUtils (kd.bos), not its code.
 */
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
