/*
 * Stand-in for the host platform's DynamicObject (kd.bos), not its code: a map of properties of
 * one entity's row, whose references hold the referenced object or its id.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.MemoryStore;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(MainEntityType type) {
        this(type.getName());
    }

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /** "a.b", where "a.b" is no key of its own, goes through the reference a to its property b. */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (values.containsKey(name) || dot < 0) {
            return values.get(name);
        }
        String head = name.substring(0, dot);
        String rest = name.substring(dot + 1);
        Object reference = values.get(head);
        if (reference != null && !(reference instanceof DynamicObject) && "id".equals(rest)) {
            return reference;
        }
        DynamicObject referenced = getDynamicObject(head);
        return referenced == null ? null : referenced.get(rest);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** The referenced object; a reference held as an id is loaded from the entity the schema names. */
    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        return MemoryStore.find(MemoryStore.referencedEntity(entityName, name), value);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name,
                key -> new DynamicObjectCollection(entityName + "." + key));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        return MemoryStore.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        return MemoryStore.toBigDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return MemoryStore.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    /** A deep copy: referenced objects and entry rows are copied too. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(entityName);
        values.forEach((name, value) -> copy.values.put(name, copyValue(value)));
        return copy;
    }

    static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).copy();
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).copy();
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    @Override
    public String toString() {
        return entityName + values;
    }
}
