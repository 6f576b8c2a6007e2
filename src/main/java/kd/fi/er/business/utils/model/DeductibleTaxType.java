/*
 * Enumerates three linkage modes, each pairing a string code with a multilingual label, and
 * resolves a stored code back to its constant.
 */
package kd.fi.er.business.utils.model;

import kd.fi.er.common.enums.MultiLangEnumBridge;

public enum DeductibleTaxType {
    NONE("0", new MultiLangEnumBridge("不联动","EM-D-641360","fi-er-business")),
    APPROVE_AMOUNT("1", new MultiLangEnumBridge("核定金额","EM-D-476853","fi-er-business")),
    AMOUNT("2",new MultiLangEnumBridge("报销金额与核定金额", "EM-D-884073","fi-er-business"));

    private String value;
    private MultiLangEnumBridge desc;

    private DeductibleTaxType(String value, MultiLangEnumBridge desc) {
        this.value = value;
        this.desc = desc;
    }
    /**
     * Scans the constants in declaration order comparing codes, so "2" yields AMOUNT, while null
     * or an unknown code such as "9" falls back to NONE.
     */
    public static DeductibleTaxType getType(String value) {
        for (DeductibleTaxType type : DeductibleTaxType.values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return NONE;
    }
}
