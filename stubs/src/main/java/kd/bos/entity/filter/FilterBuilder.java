// Stand-in for the platform: turns a filter condition into a QFilter.
package kd.bos.entity.filter;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;

/**
 * Each row is field, compare type, values: the compare type is an operator ("=", "!=", "<>", ">", ">=", "<", "<=",
 * "in", "not in", "like"); several values make "=" an "in" and "!=" a "not in". A ".id" field with basedata ids
 * compares those ids. Rows join by their logic ("1" or, else and), grouped by their brackets.
 */
public class FilterBuilder {

    private static final Set<String> OPERATORS = Set.of("=", "!=", "<>", ">", ">=", "<", "<=", "in", "not in", "like");
    private final FilterBuilderParameter parameter;
    private QFilter qFilter;

    public FilterBuilder(FilterBuilderParameter parameter) {
        this.parameter = parameter;
    }

    public void buildFilter() {
        Deque<Object[]> groups = new ArrayDeque<>();
        QFilter acc = null;
        String logic = null;
        for (SimpleFilterRow row : parameter.getCondition().getFilterRow()) {
            for (int i = 0; i < count(row.getLeftBracket(), '('); i++) {
                groups.push(new Object[] {acc, logic});
                acc = null;
                logic = null;
            }
            acc = join(acc, logic, filterOf(row));
            for (int i = 0; i < count(row.getRightBracket(), ')') && !groups.isEmpty(); i++) {
                Object[] outer = groups.pop();
                acc = join((QFilter) outer[0], (String) outer[1], acc);
            }
            logic = row.getLogic();
        }
        while (!groups.isEmpty()) {
            Object[] outer = groups.pop();
            acc = join((QFilter) outer[0], (String) outer[1], acc);
        }
        qFilter = acc;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    private static QFilter join(QFilter acc, String logic, QFilter next) {
        if (acc == null || next == null) {
            return acc == null ? next : acc;
        }
        return "1".equals(logic) ? acc.or(next) : acc.and(next);
    }

    private static QFilter filterOf(SimpleFilterRow row) {
        String op = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase();
        if (!OPERATORS.contains(op)) {
            throw new IllegalArgumentException("unsupported compare type " + row.getCompareType() + " of " + row.getFieldName());
        }
        String field = row.getFieldName();
        List<FilterValue> values = field.endsWith(".id") && row.getBaseDataIds() != null && !row.getBaseDataIds().isEmpty()
                ? row.getBaseDataIds() : row.getValue();
        List<Object> plain = values.stream().map(FilterValue::getValue).collect(Collectors.toList());
        if ("in".equals(op) || "not in".equals(op)) {
            return new QFilter(field, op, plain);
        }
        if (plain.size() > 1 && ("=".equals(op) || "!=".equals(op) || "<>".equals(op))) {
            return new QFilter(field, "=".equals(op) ? "in" : "not in", plain);
        }
        return new QFilter(field, op, plain.isEmpty() ? null : plain.get(0));
    }

    private static int count(String s, char c) {
        return s == null ? 0 : (int) s.chars().filter(ch -> ch == c).count();
    }
}
