/*
 * Whom a bill's applier may be chosen from, as the company parameter "applierselectrange" says:
 * everyone ("0"), the applier's company and its subordinates ("1"), the applier's department
 * ("2"), or only the users who entrusted the current user ("3").
 */
package kd.fi.er.common.sysparam;

public enum ApplierSelectRangeEnum {
    ALL("0"),
    COMPANY_PLUS("1"),
    DEPARTMENT_PLUS("2"),
    CONSIGNER_PLUS("3");

    private final String value;

    ApplierSelectRangeEnum(String value) {
        this.value = value;
    }

    /** The range of the value; ALL for a blank or unknown one. */
    public static ApplierSelectRangeEnum getEnum(String value) {
        for (ApplierSelectRangeEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return ALL;
    }
}
