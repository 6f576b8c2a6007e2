/*
 * One invoice to look up, by its serial number or its code and number.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * One invoice to look up, by its serial number or its code and number.
 */
public class InvoiceQueryModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String serialNo;
    private String invoiceCode;
    private String invoiceNo;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }
}
