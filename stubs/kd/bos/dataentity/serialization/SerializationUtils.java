/*
 * Stand-in for the host platform's SerializationUtils (kd.bos), not its code: hands JSON on to
 * fastjson.
 */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return new ArrayList<>(JSON.parseArray(json, type));
    }

    public static String toJsonString(Object object) {
        return JSON.toJSONString(object);
    }
}
