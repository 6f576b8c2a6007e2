/*
 * Company parameter of the days added to a trip's day count when subsidy days are computed.
 */
package kd.fi.er.common.type;

/**
 * Company parameter that says how many days are added to a trip's day count when subsidy days are
 * computed: none, one whole day, or half a day.
 */
public enum SubsidiesDayParamEnum {

    NO_ADD_CONTROL(0),
    ADD_ONE_CONTROL(1),
    ADD_HALF_CONTROL(2);

    private final int value;

    SubsidiesDayParamEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
