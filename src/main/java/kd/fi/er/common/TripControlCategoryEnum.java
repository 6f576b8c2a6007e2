/*
 * How the standard of a trip item (er_vehicle tripcontrol) is controlled: "1" by amount
 * (accommodation and allowances), "2" by means of transport and seat grade.
 */
package kd.fi.er.common;

public enum TripControlCategoryEnum {

    ACCOMMODATION_CONTROL("1"),
    VEHICLE_CONTROL("2");

    private final String value;

    TripControlCategoryEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
