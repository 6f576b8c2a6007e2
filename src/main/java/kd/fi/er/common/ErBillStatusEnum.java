/*
 * Bill status codes stored in the "billstatus" field.
 */
package kd.fi.er.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * Bill status codes stored in the "billstatus" field; the constant name is the stored code and
 * getValue() gives its display name.
 */
public enum ErBillStatusEnum {

    A("暂存", "ErBillStatusEnum_A"),
    B("已提交", "ErBillStatusEnum_B"),
    C("审核中", "ErBillStatusEnum_C"),
    D("审核未通过", "ErBillStatusEnum_D"),
    E("审核通过", "ErBillStatusEnum_E"),
    F("等待付款", "ErBillStatusEnum_F"),
    G("已付款", "ErBillStatusEnum_G"),
    H("已废弃", "ErBillStatusEnum_H"),
    I("已关闭", "ErBillStatusEnum_I"),
    J("已占用", "ErBillStatusEnum_J"),
    K("已报销", "ErBillStatusEnum_K");

    private final String name;
    private final String resKey;

    ErBillStatusEnum(String name, String resKey) {
        this.name = name;
        this.resKey = resKey;
    }

    public String getValue() {
        return ResManager.loadKDString(name, resKey, "fi-er-common");
    }

    /**
     * The constant for a stored status code, or null when the code is blank or unknown.
     */
    public static ErBillStatusEnum getEnum(String code) {
        if (code == null) {
            return null;
        }
        for (ErBillStatusEnum item : values()) {
            if (item.name().equals(code.trim())) {
                return item;
            }
        }
        return null;
    }
}
