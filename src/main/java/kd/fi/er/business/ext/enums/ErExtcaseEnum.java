/*
 * The expense extension scenarios, each with its extension point code.
 */
package kd.fi.er.business.ext.enums;

/**
 * 费用扩展场景，code 为扩展点编码
 */
public enum ErExtcaseEnum {

    /**
     * 打开子页面前，扩展插件可决定是否打开（返回 Boolean）
     */
    ER_EXTCASE_SUPERBEFORESHOWFORM("FI_ER_EXTCASE_SUPERBEFORESHOWFORM");

    private final String code;

    ErExtcaseEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
