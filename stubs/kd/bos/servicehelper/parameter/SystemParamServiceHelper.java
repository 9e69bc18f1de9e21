/*
 * Stand-in for the host platform's SystemParamServiceHelper (kd.bos), not its code: app parameters
 * kept as rows of "bos_appparameter" in the store, one row an AppParam.
 */
package kd.bos.servicehelper.parameter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.MemoryStore;

public class SystemParamServiceHelper {
    private static final String ENTITY = "bos_appparameter";

    public static void saveAppParameter(String appId, String viewType, long orgId, long unitId, Map<String, Object> params) {
        String id = new AppParam(appId, viewType, orgId, unitId).toString();
        DynamicObject row = MemoryStore.find(ENTITY, id);
        if (row == null) {
            row = new DynamicObject(ENTITY);
            row.set("id", id);
        }
        params.forEach(row::set);
        MemoryStore.save(new DynamicObject[]{row});
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        DynamicObject row = MemoryStore.find(ENTITY, param.toString());
        return row == null ? null : row.get(key);
    }
}
