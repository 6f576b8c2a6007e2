// Stand-in for the platform: evaluates Excel-style formulas (IF/AND/OR/NOT, comparisons, + - * / &, 'text', numbers).
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.Values;

/**
 * Variables are names made of letters, digits and _ . [ ] $ (so "a.[0].b" is one variable); their values come
 * from the map (a missing one is null, which counts as 0 in arithmetic). Values compare as numbers when both are
 * numbers, else as text.
 */
public final class FormulaEngine {

    private final List<String> tokens;
    private final Function<String, Object> variables;
    private int pos;

    private FormulaEngine(String formula, Function<String, Object> variables) {
        this.tokens = tokenize(formula);
        this.variables = variables;
    }

    public static Object execExcelFormula(String formula, Map<String, Object> params) {
        return eval(formula, params::get);
    }

    /** The value of the formula with variables read through the function. */
    public static Object eval(String formula, Function<String, Object> variables) {
        FormulaEngine engine = new FormulaEngine(formula, variables);
        Object value = engine.or();
        if (engine.pos < engine.tokens.size()) {
            throw new IllegalArgumentException("unexpected '" + engine.tokens.get(engine.pos) + "' in " + formula);
        }
        return value;
    }

    /** The variables a formula names (not functions, not TRUE/FALSE/NULL). */
    public static Set<String> variables(String formula) {
        List<String> tokens = tokenize(formula);
        Set<String> vars = new LinkedHashSet<>();
        for (int i = 0; i < tokens.size(); i++) {
            String t = tokens.get(i);
            boolean call = i + 1 < tokens.size() && "(".equals(tokens.get(i + 1));
            if (isName(t) && !call && !KEYWORDS.contains(t.toUpperCase())) {
                vars.add(t);
            }
        }
        return vars;
    }

    private static final Set<String> KEYWORDS = Set.of("TRUE", "FALSE", "NULL", "AND", "OR", "NOT");

    private Object or() {
        Object left = and();
        while (accept("OR") || accept("||")) {
            Object right = and();
            left = Values.toBool(left) || Values.toBool(right);
        }
        return left;
    }

    private Object and() {
        Object left = not();
        while (accept("AND") || accept("&&")) {
            Object right = not();
            left = Values.toBool(left) && Values.toBool(right);
        }
        return left;
    }

    private Object not() {
        if (accept("NOT") || accept("!")) {
            return !Values.toBool(not());
        }
        return compare();
    }

    private Object compare() {
        Object left = add();
        String op = peek();
        if (op != null && List.of("=", "==", "<>", "!=", "<", "<=", ">", ">=").contains(op)) {
            pos++;
            Object right = add();
            Integer c = Values.compare(left, right);
            switch (op) {
                case "=":
                case "==":
                    return Values.eq(left, right);
                case "<>":
                case "!=":
                    return !Values.eq(left, right);
                case "<":
                    return c != null && c < 0;
                case "<=":
                    return c != null && c <= 0;
                case ">":
                    return c != null && c > 0;
                default:
                    return c != null && c >= 0;
            }
        }
        return left;
    }

    private Object add() {
        Object left = mul();
        while (true) {
            if (accept("&")) {
                left = text(left) + text(mul());
            } else if (accept("+")) {
                Object right = mul();
                left = left instanceof String && Values.toDecimal(left) == null ? left + text(right) : num(left).add(num(right));
            } else if (accept("-")) {
                left = num(left).subtract(num(mul()));
            } else {
                return left;
            }
        }
    }

    private Object mul() {
        Object left = unary();
        while (true) {
            if (accept("*")) {
                left = num(left).multiply(num(unary()));
            } else if (accept("/")) {
                left = num(left).divide(num(unary()), MathContext.DECIMAL64);
            } else {
                return left;
            }
        }
    }

    private Object unary() {
        if (accept("-")) {
            return num(unary()).negate();
        }
        return primary();
    }

    private Object primary() {
        String t = peek();
        if (t == null) {
            throw new IllegalArgumentException("formula ends too early");
        }
        pos++;
        if ("(".equals(t)) {
            Object v = or();
            expect(")");
            return v;
        }
        if (t.startsWith("'") || t.startsWith("\"")) {
            return t.substring(1, t.length() - 1);
        }
        if (Character.isDigit(t.charAt(0))) {
            return new BigDecimal(t);
        }
        String upper = t.toUpperCase();
        if ("TRUE".equals(upper) || "FALSE".equals(upper)) {
            return "TRUE".equals(upper);
        }
        if ("NULL".equals(upper)) {
            return null;
        }
        if (accept("(")) {
            return call(upper);
        }
        return variables.apply(t);
    }

    private Object call(String function) {
        List<Object> args = new ArrayList<>();
        if ("IF".equals(function)) {
            boolean cond = Values.toBool(or());
            expect(",");
            Object yes = or();
            Object no = null;
            if (accept(",")) {
                no = or();
            }
            expect(")");
            return cond ? yes : no;
        }
        if (!accept(")")) {
            do {
                args.add(or());
            } while (accept(","));
            expect(")");
        }
        switch (function) {
            case "AND":
                return args.stream().allMatch(Values::toBool);
            case "OR":
                return args.stream().anyMatch(Values::toBool);
            case "NOT":
                return !Values.toBool(args.isEmpty() ? null : args.get(0));
            default:
                throw new IllegalArgumentException("unknown function " + function);
        }
    }

    private static BigDecimal num(Object v) {
        BigDecimal d = Values.toDecimal(v);
        return d == null ? BigDecimal.ZERO : d;
    }

    private static String text(Object v) {
        return v == null ? "" : Values.toStr(v);
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private boolean accept(String token) {
        String t = peek();
        if (t != null && t.equalsIgnoreCase(token) && !(isName(t) && pos + 1 < tokens.size() && "(".equals(tokens.get(pos + 1)))) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw new IllegalArgumentException("expected '" + token + "' but found '" + peek() + "'");
        }
    }

    private static boolean isName(String t) {
        char c = t.charAt(0);
        return Character.isLetter(c) || c == '_' || c == '$';
    }

    private static boolean nameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '[' || c == ']' || c == '$';
    }

    private static List<String> tokenize(String s) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                int end = s.indexOf(c, i + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("unclosed text in " + s);
                }
                tokens.add(s.substring(i, end + 1));
                i = end + 1;
            } else if (Character.isDigit(c)) {
                int j = i;
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int j = i;
                while (j < s.length() && nameChar(s.charAt(j))) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            } else {
                String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                if (List.of("<=", ">=", "<>", "!=", "==", "&&", "||").contains(two)) {
                    tokens.add(two);
                    i += 2;
                } else {
                    tokens.add(String.valueOf(c));
                    i++;
                }
            }
        }
        return tokens;
    }
}
