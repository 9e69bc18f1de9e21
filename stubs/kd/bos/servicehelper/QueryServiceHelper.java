/*
 * Stand-in for the host platform's QueryServiceHelper (kd.bos), not its code: flat rows whose keys
 * are exactly the selected names ("user.id" stays the key), a reference giving its id.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Reads the in-memory store in place of a database query. Each selected name, trimmed, is read off
 * the stored row and kept as the key exactly as written. A referenced object is replaced by its
 * id.
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String fields, QFilter[] filters) {
        return query(entityName, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection result = new DynamicObjectCollection(entityName);
        for (Map<String, Object> values : flatRows(entityName, fields, filters, orderBy)) {
            DynamicObject row = new DynamicObject(entityName);
            values.forEach(row::set);
            result.add(row);
        }
        return result;
    }

    /** The first row that matches, or null. */
    public static DynamicObject queryOne(String entityName, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return MemoryStore.select(entityName, filters, null).length > 0;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String fields, QFilter[] filters, String orderBy) {
        List<Row> rows = new ArrayList<>();
        flatRows(entityName, fields, filters, orderBy).forEach(values -> rows.add(new Row(values)));
        return new DataSet(rows);
    }

    private static List<Map<String, Object>> flatRows(String entityName, String fields, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject row : MemoryStore.select(entityName, filters, orderBy)) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String field : fields.split(",")) {
                Object value = row.get(field.trim());
                values.put(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            result.add(values);
        }
        return result;
    }
}
