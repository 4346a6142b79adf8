// Stand-in of the host platform's QFilter: property, compare operator (=, !=, in, not in, match) and
// value, with and/or filters appended and evaluated left to right.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nested = new ArrayList<>();
    private final List<Boolean> nestedIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nested.add(filter);
        nestedIsAnd.add(true);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nested.add(filter);
        nestedIsAnd.add(false);
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Adds the property paths this filter reads. */
    public void collectPaths(List<String> paths) {
        paths.add(property);
        nested.forEach(f -> f.collectPaths(paths));
    }

    /** Whether a row passes, given how a path reads on it. */
    public boolean test(Function<String, Object> valueOf) {
        boolean result = compare(valueOf.apply(property));
        for (int i = 0; i < nested.size(); i++) {
            result = nestedIsAnd.get(i) ? result && nested.get(i).test(valueOf) : result || nested.get(i).test(valueOf);
        }
        return result;
    }

    private boolean compare(Object field) {
        if (field == null) {
            return false;
        }
        switch (cp.trim().toLowerCase()) {
            case "=":
                return same(field, value);
            case "!=":
            case "<>":
                return !same(field, value);
            case "in":
                return values().stream().anyMatch(v -> same(field, v));
            case "not in":
                return values().stream().noneMatch(v -> same(field, v));
            case "match":
                return Arrays.asList(String.valueOf(field).split(",")).contains(String.valueOf(value));
            // Any operator other than =, !=, <>, in, not in and match throws here, unlike the
            // platform's QFilter, which also takes comparisons such as > and like.
            default:
                throw new UnsupportedOperationException("compare operator " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
    }

    /** References by id, numbers by value, Boolean true as "1"/"true", else equal string forms. */
    public static boolean same(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b);
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    private static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equals(v.toString());
    }
}
