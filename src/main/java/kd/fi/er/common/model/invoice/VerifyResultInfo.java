/*
 * One compliance check result that the invoice cloud reports for an invoice: the rule and its message.
 */
package kd.fi.er.common.model.invoice;

/**
 * One compliance check result that the invoice cloud reports for an invoice: the rule and its message.
 */
public class VerifyResultInfo {

    private String config;
    private String msg;

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
