package kd.fi.fircm.task.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 任务参数控制工具类: the task parameters are rows of task_paramcontrol, a value under a key.
 */
public class TaskParamControlUtil {

    /**
     * 查询任务参数
     *
     * @param key 参数名
     * @return the value stored under key, or null when there is none
     */
    public static String querySscParam(String key) {
        DynamicObject param = QueryServiceHelper.queryOne("task_paramcontrol", "value",
                new QFilter[]{new QFilter("key", QFilter.equals, key)});
        return param == null ? null : param.getString("value");
    }
}
