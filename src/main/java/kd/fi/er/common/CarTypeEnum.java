/*
 * Vehicle type of a car order (er_vehiclebill vehicletype): "1" a car of a business trip, "2" a
 * car for overtime work.
 */
package kd.fi.er.common;

public enum CarTypeEnum {

    TRAVEL("1"),
    OVERTIME("2");

    private final String code;

    CarTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
