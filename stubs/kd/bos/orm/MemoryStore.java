/*
 * Stand-in for the host platform (kd.bos), not its code: the one in-memory store of the JVM that
 * the stand-in's service helpers read and write, with the comparison rules of its filters.
 */
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Keeps each entity's rows in JVM memory in place of the platform's database, so nothing outlives
 * the process. Select, find and save hand out or store copies, which means a change to a loaded
 * object reaches the store only through save. Snapshot deep-copies every table, and restore
 * installs the given map itself as the store.
 */
public final class MemoryStore {
    /** The project's reference schema: "entity.property" names the referenced entity. */
    private static final Properties REFERENCES = new Properties();
    private static Map<String, Map<String, DynamicObject>> tables = new LinkedHashMap<>();
    private static long lastId;

    static {
        try (InputStream in = MemoryStore.class.getResourceAsStream("/fircm-references.properties")) {
            if (in != null) {
                REFERENCES.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private MemoryStore() {
    }

    /** Empties the store. */
    public static synchronized void clear() {
        tables = new LinkedHashMap<>();
    }

    public static String referencedEntity(String entity, String property) {
        return REFERENCES.getProperty(entity + "." + property);
    }

    /** Copies of the rows that match all filters, in the order asked for ("name [asc|desc]"). */
    public static synchronized DynamicObject[] select(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = table(entity).values().stream()
                .filter(row -> filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(row)))
                .map(DynamicObject::copy).collect(Collectors.toList());
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] order = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> byName = (a, b) -> compare(a.get(order[0]), b.get(order[0]));
            rows.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? byName.reversed() : byName);
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /** A copy of the row with that id (compared as text), or null. */
    public static synchronized DynamicObject find(String entity, Object id) {
        DynamicObject row = entity == null || id == null ? null : table(entity).get(String.valueOf(id));
        return row == null ? null : row.copy();
    }

    /** Gives rows without id (null or 0) a new Long id and stores a copy of each. */
    public static synchronized DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Object id = object.getPkValue();
            // An id of 0 counts as unset. It gets the next number from a counter that clear does
            // not reset, so ids keep rising across clears.
            if (id == null || "0".equals(String.valueOf(id))) {
                id = ++lastId;
                object.set("id", id);
            }
            table(object.getEntityName()).put(String.valueOf(id), object.copy());
        }
        return objects;
    }

    public static synchronized Map<String, Map<String, DynamicObject>> snapshot() {
        Map<String, Map<String, DynamicObject>> copy = new LinkedHashMap<>();
        tables.forEach((entity, rows) -> {
            Map<String, DynamicObject> rowsCopy = new LinkedHashMap<>();
            rows.forEach((id, row) -> rowsCopy.put(id, row.copy()));
            copy.put(entity, rowsCopy);
        });
        return copy;
    }

    public static synchronized void restore(Map<String, Map<String, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    private static Map<String, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, name -> new LinkedHashMap<>());
    }

    /** Whether a held value stands to the given one as cp (= != < <= > >= in ftlike) says. */
    public static boolean matches(Object actual, String cp, Object value) {
        switch (cp.trim().toLowerCase()) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
                return compare(actual, value) != 0;
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                return values.stream().anyMatch(one -> compare(actual, one) == 0);
            case "ftlike":
                return actual != null && String.valueOf(key(actual)).contains(String.valueOf(value));
            default:
                if (actual == null || value == null) {
                    return false;
                }
                int result = compare(actual, value);
                switch (cp.trim()) {
                    case "<":
                        return result < 0;
                    case "<=":
                        return result <= 0;
                    case ">":
                        return result > 0;
                    case ">=":
                        return result >= 0;
                    default:
                        throw new IllegalArgumentException("unknown comparison: " + cp);
                }
        }
    }

    /** Objects by id, numbers as numbers, dates as dates, the rest as text (true "1", false "0"). */
    public static int compare(Object first, Object second) {
        Object a = key(first);
        Object b = key(second);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            // Numbers compare by value through BigDecimal, so an Integer 1, a Long 1L and a
            // BigDecimal 1.0 are all equal here.
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object key(Object value) {
        if (value instanceof DynamicObject) {
            return key(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value instanceof Character ? value.toString() : value;
    }

    public static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    public static boolean toBoolean(Object value) {
        String text = String.valueOf(value instanceof Number ? ((Number) value).intValue() : value);
        return "1".equals(text) || "true".equals(text);
    }
}
