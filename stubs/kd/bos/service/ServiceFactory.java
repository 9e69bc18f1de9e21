/*
 * Stand-in for the host platform's ServiceFactory (kd.bos), not its code: the host's services by
 * their interface.
 */
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(IBaseDataService.class, (IBaseDataService) BaseDataServiceHelper::getBaseDataFilter);
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }
}
