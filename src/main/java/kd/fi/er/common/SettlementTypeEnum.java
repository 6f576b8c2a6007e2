/*
 * How a trip is settled.
 */
package kd.fi.er.common;

/**
 * 行程结算方式
 */
public enum SettlementTypeEnum {

    /**
     * 月结
     */
    MONTH_SETTLEMENT("2");

    private final String code;

    SettlementTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
