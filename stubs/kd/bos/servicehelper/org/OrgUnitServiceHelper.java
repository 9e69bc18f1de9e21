/*
 * Stand-in for the host platform's OrgUnitServiceHelper (kd.bos), not its code: the root org is
 * the "bos_org" row without a "parent".
 */
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {
    /** The root org's id; 0 when there is none. */
    public static long getRootOrgId() {
        DynamicObject[] roots = MemoryStore.select("bos_org", new QFilter[]{new QFilter("parent", "=", null)}, "id");
        return roots.length == 0 ? 0L : roots[0].getLong("id");
    }
}
