/*
 * The check result of one invoice of a bill.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * The check result of one invoice of a bill.
 */
public class InvoiceCheckDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private String serialNo;
    private boolean passed;
    private String message;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public boolean isPassed() {
        return passed;
    }

    public void setPassed(boolean passed) {
        this.passed = passed;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
