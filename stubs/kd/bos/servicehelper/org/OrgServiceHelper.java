/*
 * Stand-in for the host platform's OrgServiceHelper (kd.bos), not its code: reads the "company"
 * of the org's "bos_org" row.
 */
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class OrgServiceHelper {
    /** A map whose "id" is the org's company id, null when the org is not there. */
    public static Map<String, Object> getCompanyfromOrg(Long orgId) {
        DynamicObject org = MemoryStore.find("bos_org", orgId);
        Map<String, Object> company = new HashMap<>(2);
        company.put("id", org == null ? null : org.getLong("company"));
        return company;
    }
}
