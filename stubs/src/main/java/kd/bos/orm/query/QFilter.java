// Stand-in for the platform: a filter over property paths, evaluated in memory; and/or add nested filters to this one.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Values;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public static QFilter like(String property, String pattern) {
        return new QFilter(property, "like", pattern);
    }

    /** A filter from an expression such as "enable = ? and (status = 'C' or x in (1, 2))", ? taking the params in order. */
    public static QFilter of(String expression, Object... params) {
        return new Parser(expression, params).parse();
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (QFilterNest nest : nests) {
            copy.nests.add(new QFilterNest(nest.op, nest.filter.copy()));
        }
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** The properties of this filter and of its nested filters. */
    public String[] getProperties() {
        List<String> props = new ArrayList<>();
        props.add(property);
        for (QFilterNest nest : nests) {
            Collections.addAll(props, nest.filter.getProperties());
        }
        return props.toArray(new String[0]);
    }

    public List<QFilterNest> getNests(boolean withOp) {
        return new ArrayList<>(nests);
    }

    public String toSerializedString() {
        return toString();
    }

    /** True when the object passes; entry rows bound in rows (by entry path) are used, other entries match if any row does. */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> rows) {
        boolean result = testSelf(obj, rows);
        for (QFilterNest nest : nests) {
            if ("AND".equals(nest.op)) {
                result = result && nest.filter.test(obj, rows);
            } else {
                result = result || nest.filter.test(obj, rows);
            }
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> rows) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj, rows)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject obj, Map<String, DynamicObject> rows) {
        List<Object> candidates = property.matches("-?\\d+(\\.\\d+)?")
                ? Collections.singletonList(new BigDecimal(property)) : MemoryQuery.values(obj, property, rows);
        for (Object v : candidates) {
            if (matches(Values.plain(v))) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "is null":
                return Values.isEmpty(v);
            case "is not null":
                return !Values.isEmpty(v);
            case "in":
                return inValues(v);
            case "not in":
                return !inValues(v);
            case "like":
                return like(v);
            case "not like":
                return !like(v);
            case "=":
                return value == QEmptyValue.value ? Values.isEmpty(v) : same(v, value);
            case "!=":
            case "<>":
                return value == QEmptyValue.value ? !Values.isEmpty(v) : !same(v, value);
            default:
                Integer c = Values.compare(v == null ? emptyLike(value) : v, value);
                if (c == null) {
                    return false;
                }
                switch (cp) {
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    default:
                        throw new IllegalArgumentException("QFilter: unknown compare type " + cp);
                }
        }
    }

    /** Equality where a missing value counts as the empty value of its kind ("" / 0 / false), as in a stored record. */
    private static boolean same(Object v, Object expected) {
        if (v == null || expected == null) {
            return Values.isEmpty(v) && (expected == null || Values.eq(emptyLike(expected), expected));
        }
        return Values.eq(v, expected);
    }

    private static Object emptyLike(Object other) {
        other = Values.plain(other);
        if (other instanceof Number) {
            return 0L;
        }
        if (other instanceof Boolean) {
            return Boolean.FALSE;
        }
        return other instanceof Date ? null : "";
    }

    private boolean inValues(Object v) {
        for (Object e : list(value)) {
            if (same(v, e)) {
                return true;
            }
        }
        return false;
    }

    private boolean like(Object v) {
        String s = Values.toStr(v);
        if (s == null || value == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char ch : value.toString().toCharArray()) {
            regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(s).matches();
    }

    private static List<Object> list(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value instanceof Map) {
            list.addAll(((Map<?, ?>) value).values());
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (!cp.endsWith("null")) {
            sb.append(' ');
            if (value instanceof String) {
                sb.append('\'').append(value).append('\'');
            } else if (value != null && !(value instanceof Collection) && value.getClass().isArray() || value instanceof Collection) {
                sb.append(list(value).toString().replace('[', '(').replace(']', ')'));
            } else {
                sb.append(value);
            }
        }
        for (QFilterNest nest : nests) {
            sb.append(' ').append(nest.op).append(" (").append(nest.filter).append(')');
        }
        return sb.toString();
    }

    /** A filter joined to another with AND or OR. */
    public static class QFilterNest {

        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    /** Parses the expressions of QFilter.of. */
    private static final class Parser {

        private final List<String> tokens = new ArrayList<>();
        private final Object[] params;
        private int pos;
        private int param;

        Parser(String text, Object[] params) {
            this.params = params == null ? new Object[0] : params;
            java.util.regex.Matcher m = Pattern.compile("\\s*('(?:[^']|'')*'|<=|>=|<>|!=|[=<>(),?]|[^\\s=<>!(),?']+)").matcher(text);
            while (m.find()) {
                tokens.add(m.group(1));
            }
        }

        QFilter parse() {
            QFilter f = orExpr();
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("QFilter.of: cannot read '" + String.join(" ", tokens) + "'");
            }
            return f;
        }

        private QFilter orExpr() {
            QFilter f = andExpr();
            while (peek("or")) {
                pos++;
                f = new QFilter("1", "=", 1).and(f).or(andExpr());
            }
            return f;
        }

        private QFilter andExpr() {
            QFilter f = term();
            while (peek("and")) {
                pos++;
                f.and(term());
            }
            return f;
        }

        private QFilter term() {
            if (peek("(")) {
                pos++;
                QFilter f = orExpr();
                expect(")");
                return new QFilter("1", "=", 1).and(f);
            }
            String prop = next();
            if (peek("is")) {
                pos++;
                boolean not = peek("not");
                if (not) {
                    pos++;
                }
                expect("null");
                return new QFilter(prop, not ? "is not null" : "is null", null);
            }
            String op = next().toLowerCase();
            if ("not".equals(op)) {
                op = "not " + next().toLowerCase();
            }
            if (op.endsWith("in") && peek("(")) {
                pos++;
                List<Object> values = new ArrayList<>();
                while (!peek(")")) {
                    values.add(operand());
                    if (peek(",")) {
                        pos++;
                    }
                }
                pos++;
                return new QFilter(prop, op, values);
            }
            return new QFilter(prop, op, operand());
        }

        private Object operand() {
            String t = next();
            if ("?".equals(t)) {
                return params[param++];
            }
            if (t.startsWith("'")) {
                return t.substring(1, t.length() - 1).replace("''", "'");
            }
            return t.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(t) : t;
        }

        private boolean peek(String t) {
            return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(t);
        }

        private String next() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("QFilter.of: unexpected end of '" + String.join(" ", tokens) + "'");
            }
            return tokens.get(pos++);
        }

        private void expect(String t) {
            if (!peek(t)) {
                throw new IllegalArgumentException("QFilter.of: expected " + t + " in '" + String.join(" ", tokens) + "'");
            }
            pos++;
        }
    }
}
