/*
 * One invoice of a status update: serial number, type, where it came from, and its deduction
 * (offset) and transfer-out amounts.
 */
package kd.fi.er.business.invoicecloud.model;

import java.math.BigDecimal;

/**
 * A plain holder with no checks: every field starts as null, and each setter stores its argument
 * as given, so the caller decides which fields to fill.
 */
public class InvoiceData {

    private String serialNo;
    private String invoiceType;
    private String invoiceFrom;
    /**
     * This is a Boolean wrapper, so it has three states: true, false, and null when never set;
     * unboxing a null into a boolean throws.
     */
    private Boolean isOffset;
    /**
     * Nothing in this class ties this amount to isOffset, so an amount can be present whatever the
     * flag holds.
     */
    private BigDecimal offsetAmount;
    private String inOutReson;
    private BigDecimal outAount;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceFrom() {
        return invoiceFrom;
    }

    public void setInvoiceFrom(String invoiceFrom) {
        this.invoiceFrom = invoiceFrom;
    }

    /**
     * The getter keeps "Is" in its name, so bean-style tools see the property as isOffset,
     * matching the field.
     */
    public Boolean getIsOffset() {
        return isOffset;
    }

    public void setIsOffset(Boolean isOffset) {
        this.isOffset = isOffset;
    }

    public BigDecimal getOffsetAmount() {
        return offsetAmount;
    }

    public void setOffsetAmount(BigDecimal offsetAmount) {
        this.offsetAmount = offsetAmount;
    }

    public String getInOutReson() {
        return inOutReson;
    }

    public void setInOutReson(String inOutReson) {
        this.inOutReson = inOutReson;
    }

    /**
     * The getter and setter keep the field's spelling, so the bean property is outAount.
     */
    public BigDecimal getOutAount() {
        return outAount;
    }

    public void setOutAount(BigDecimal outAount) {
        this.outAount = outAount;
    }
}
