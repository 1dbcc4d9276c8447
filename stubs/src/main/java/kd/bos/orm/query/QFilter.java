/*
 * Conditions are tested in Java against each record held in memory, and a record passes a
 * condition when any one of its values for the path passes. The platform's QFilter is instead
 * turned into a SQL condition for the database to evaluate.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.stub.Values;

/**
 * Stand-in for the host platform: a filter condition ({@code property cp value}) with conditions
 * joined by and/or; {@code and} binds tighter than {@code or}, each joined filter is one unit.
 * Evaluated in memory by the store: {@code =, !=, <>, >, <, >=, <=, in, not in, like, not like,
 * is null, is not null}.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (Object[] n : nests) {
            c.nests.add(new Object[] {n[0], ((QFilter) n[1]).copy()});
        }
        return c;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Stand-in internal: the property paths of this filter and the filters joined to it. */
    public List<String> properties() {
        List<String> list = new ArrayList<>();
        if (property != null && !property.matches("-?\\d+")) {
            list.add(property);
        }
        for (Object[] n : nests) {
            list.addAll(((QFilter) n[1]).properties());
        }
        return list;
    }

    /**
     * Stand-in internal: evaluates the filter; {@code values} gives the candidate values of a
     * property path for one record (several through entries; a condition holds if one does).
     */
    public boolean matches(Function<String, List<Object>> values) {
        boolean any = false;
        boolean group = test(values);
        for (Object[] n : nests) {
            boolean next = ((QFilter) n[1]).matches(values);
            if ("or".equals(n[0])) {
                any = any || group;
                group = next;
            } else {
                group = group && next;
            }
        }
        return any || group;
    }

    private boolean test(Function<String, List<Object>> values) {
        if (property == null) {
            return true;
        }
        if (property.matches("-?\\d+")) {
            // a constant filter such as 1 = 1
            return testOne(property);
        }
        for (Object v : values.apply(property)) {
            if (testOne(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean testOne(Object v) {
        switch (cp) {
            case "=":
                return Values.compare(v, value) == 0;
            case "!=":
            case "<>":
                return Values.compare(v, value) != 0;
            case ">":
                return !Values.isEmpty(v) && Values.compare(v, value) > 0;
            case "<":
                return !Values.isEmpty(v) && Values.compare(v, value) < 0;
            case ">=":
                return !Values.isEmpty(v) && Values.compare(v, value) >= 0;
            case "<=":
                return !Values.isEmpty(v) && Values.compare(v, value) <= 0;
            case "in":
                return inItems(v);
            case "not in":
                return !inItems(v);
            case "like":
                return like(v);
            case "not like":
                return !like(v);
            case "is null":
                return Values.isEmpty(v);
            case "is not null":
                return !Values.isEmpty(v);
            default:
                throw new IllegalArgumentException("不支持的过滤条件运算符: " + cp);
        }
    }

    private boolean inItems(Object v) {
        for (Object item : Values.items(value)) {
            if (Values.compare(v, item) == 0) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object v) {
        Object c = Values.comparable(v);
        if (c == null || value == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char ch : value.toString().toCharArray()) {
            if (ch == '%') {
                re.append(".*");
            } else if (ch == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(c.toString()).matches();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp).append(' ')
            .append(value != null && value.getClass().isArray() ? Values.items(value) : value);
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }
}
