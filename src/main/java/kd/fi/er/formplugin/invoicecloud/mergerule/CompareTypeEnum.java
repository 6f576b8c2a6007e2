/*
 * The compare types of a filter row (the operator ids of the filter condition) and the script
 * each gives for a variable and its quoted values ('a' or 'a','b'). Relative date ranges (this
 * week, last month, ...) have no script: they are not supported in invoice rules.
 */
package kd.fi.er.formplugin.invoicecloud.mergerule;

import java.util.Arrays;
import java.util.List;

public enum CompareTypeEnum {
    EQUAL("="), NOT_EQUAL("!="), NOT_EQUAL2("<>"), GREATER(">"), GREATER_EQUAL(">="), LESS("<"), LESS_EQUAL("<="),
    IN("in"), NOT_IN("not in"), LIKE("like");

    private static final List<String> NOT_SUPPORTED = Arrays.asList("thisweek", "lastweek", "nextweek", "thismonth",
            "lastmonth", "nextmonth", "last3months", "next3months", "thisquarter", "lastquarter", "nextquarter");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public static boolean containById(String id) {
        return of(id) != null;
    }

    public static boolean isNotSupportType(String id) {
        return id != null && NOT_SUPPORTED.contains(id.trim().toLowerCase());
    }

    public static CompareTypeEnum of(String id) {
        if (id == null) {
            return null;
        }
        for (CompareTypeEnum type : values()) {
            if (type.id.equals(id.trim().toLowerCase())) {
                return type;
            }
        }
        return null;
    }

    /**
     * @param varName the script variable
     * @param value   the quoted values, comma-joined
     */
    public String getJs(String varName, String value) {
        boolean many = value.contains("','");
        switch (this) {
            case EQUAL:
            case IN:
                return many || this == IN ? "[" + value + "].indexOf(String(" + varName + ")) >= 0" : varName + " == " + value;
            case NOT_EQUAL:
            case NOT_EQUAL2:
            case NOT_IN:
                return many || this == NOT_IN ? "[" + value + "].indexOf(String(" + varName + ")) < 0" : varName + " != " + value;
            case LIKE:
                return "String(" + varName + ").indexOf(" + value + ") >= 0";
            default:
                return varName + " " + id + " " + unquoteNumber(value);
        }
    }

    private static String unquoteNumber(String value) {
        String plain = value.length() > 1 && value.startsWith("'") && value.endsWith("'") ? value.substring(1, value.length() - 1) : value;
        return plain.matches("-?\\d+(\\.\\d+)?") ? plain : value;
    }
}
