/*
 * Serializable value holder returned by InvoiceComplianceChecker. A fresh instance has blocked
 * false and a null serial number, rule name and message, which is exactly what the checker returns
 * when nothing blocks.
 */
package kd.fi.er.business.ai.service;

import java.io.Serializable;

/**
 * 表示发票合规校验结果。
 */
public class InvoiceComplianceCheckResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean blocked;
    /**
     * Serial number of the invoice that triggered the block.
     */
    private String blockSerialNo;
    private String ruleName;
    private String msg;

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public String getBlockSerialNo() {
        return blockSerialNo;
    }

    public void setBlockSerialNo(String blockSerialNo) {
        this.blockSerialNo = blockSerialNo;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
