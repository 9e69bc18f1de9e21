/*
 * Stand-in for the host platform's UserServiceHelper (kd.bos), not its code: reads the "mainorg"
 * of the user's "bos_user" row.
 */
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class UserServiceHelper {
    /** The user's main org id; 0 when the user or the org is not there. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject user = MemoryStore.find("bos_user", userId);
        return user == null ? 0L : user.getLong("mainorg");
    }
}
