/*
 * Stand-in for the host platform's QFilter (kd.bos), not its code: a condition on a property (a
 * path such as "raiser.id" goes through a reference), with others joined on by and/or.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String equals = QCP.equals;
    public static final String not_equals = QCP.not_equals;
    public static final String in = QCP.in;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> joined = new ArrayList<>();
    private final List<Boolean> joinedByAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        joined.add(filter);
        joinedByAnd.add(true);
        return this;
    }

    public QFilter or(QFilter filter) {
        joined.add(filter);
        joinedByAnd.add(false);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the row matches, the joined filters taken from left to right. */
    public boolean test(DynamicObject row) {
        boolean result = MemoryStore.matches(row.get(property), cp, value);
        for (int i = 0; i < joined.size(); i++) {
            boolean other = joined.get(i).test(row);
            result = joinedByAnd.get(i) ? result && other : result || other;
        }
        return result;
    }
}
