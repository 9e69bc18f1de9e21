/*
 * Stand-in for the host platform's Row (kd.bos), not its code: one flat row of a DataSet.
 */
package kd.bos.algo;

import java.util.Date;
import java.util.Map;

import kd.bos.orm.MemoryStore;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public Long getLong(String name) {
        return MemoryStore.toLong(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Row && values.equals(((Row) other).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
