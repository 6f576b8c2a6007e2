/*
 * Control level of a trip or vehicle standard, as stored in the company parameters.
 */
package kd.fi.er.common;

/**
 * Control level of a trip or vehicle standard, as stored in the company parameters: "0" means the
 * standard is not controlled, "1" only warns when it is exceeded, "2" forbids exceeding it.
 */
public enum ControlMethodEnum {

    NO_CONTROL("0"),
    WARNING_CONTROL("1"),
    STRICT_CONTROL("2");

    private final String value;

    ControlMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The constant whose value equals the given parameter value, or null for a blank or unknown one.
     */
    public static ControlMethodEnum getEnum(String value) {
        for (ControlMethodEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
