/*
 * Stand-in for the host platform's DataSet (kd.bos), not its code: flat rows read one by one.
 * filter takes conditions "name op value" joined by "and", op among = != < <= > >= in, the value a
 * quoted text, a number, a list in parentheses or the name of an entry in params.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.orm.MemoryStore;

public class DataSet implements Iterator<Row>, AutoCloseable {
    private static final Pattern CONDITION = Pattern.compile("([\\w.]+)\\s*(!=|<=|>=|=|<|>|in\\b)\\s*(.+)",
            Pattern.CASE_INSENSITIVE);
    private final List<Row> rows;
    private int next;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(next++);
    }

    /** The same rows, from the start. */
    public DataSet copy() {
        return new DataSet(rows);
    }

    public DataSet filter(String expression) {
        return filter(expression, Collections.emptyMap());
    }

    public DataSet filter(String expression, Map<String, Object> params) {
        Predicate<Row> all = row -> true;
        // Only conditions joined by "and" are read here; an expression using "or" or functions
        // throws, whereas the platform's DataSet accepts its fuller expression language.
        for (String condition : expression.trim().split("(?i)\\s+and\\s+")) {
            Matcher matcher = CONDITION.matcher(condition.trim());
            if (!matcher.matches()) {
                throw new IllegalArgumentException("cannot read the condition: " + condition);
            }
            String name = matcher.group(1);
            String cp = matcher.group(2);
            Object value = value(matcher.group(3).trim(), params);
            all = all.and(row -> MemoryStore.matches(row.get(name), cp, value));
        }
        return new DataSet(rows.stream().filter(all).collect(Collectors.toList()));
    }

    private static Object value(String token, Map<String, Object> params) {
        if (token.startsWith("(") && token.endsWith(")")) {
            return Arrays.stream(token.substring(1, token.length() - 1).split(","))
                    .map(one -> value(one.trim(), params)).collect(Collectors.toList());
        }
        if (token.startsWith("'") && token.endsWith("'") && token.length() > 1) {
            return token.substring(1, token.length() - 1);
        }
        if (token.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(token);
        }
        if (!params.containsKey(token)) {
            throw new IllegalArgumentException("no parameter named " + token);
        }
        return params.get(token);
    }

    public DataSet select(String names) {
        List<Row> selected = new ArrayList<>(rows.size());
        for (Row row : rows) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String name : names.split(",")) {
                values.put(name.trim(), row.get(name.trim()));
            }
            selected.add(new Row(values));
        }
        return new DataSet(selected);
    }

    public DataSet distinct() {
        return new DataSet(new ArrayList<>(new LinkedHashSet<>(rows)));
    }

    /**
     * close does nothing in this stub, while the platform's DataSet releases the resources behind
     * its rows on close.
     */
    @Override
    public void close() {
    }
}
