/*
 * The result of a check: whether it failed, and its message.
 */
package kd.fi.er.business.bizinterface.dto;

/**
 * 校验结果：是否不通过及提示信息
 */
public class CheckResult {

    private final boolean fail;
    private final String msg;

    public CheckResult(boolean fail, String msg) {
        this.fail = fail;
        this.msg = msg;
    }

    public boolean isFail() {
        return fail;
    }

    public String getMsg() {
        return msg;
    }
}
