/*
 * The amounts of a billing pool record.
 */
package kd.fi.er.common.model.invoice.pool;

import java.math.BigDecimal;

/**
 * 票据池单据金额信息
 */
public class PoolAmountModel {

    /**
     * Every amount starts null and is kept exactly as given; the class computes nothing, so
     * totalAmount is never checked against invoiceNoTaxAmount plus taxAmount_invoice.
     */
    private BigDecimal totalAmount;
    private BigDecimal invoiceNoTaxAmount;
    private BigDecimal taxAmount_invoice;
    /**
     * A String, unlike the BigDecimal withholdingTaxrate, so a caller has to parse it before
     * computing anything with it.
     */
    private String allTaxRate;
    /**
     * Kept as a String that nothing here parses or validates; its layout is up to the code that
     * fills it.
     */
    private String taxDetails;
    /**
     * The two gather amounts are separate values and are not summed from the other fields.
     */
    private BigDecimal gatherTotalAmount;
    private BigDecimal gatherTaxAmount;
    private BigDecimal otherTotalTaxAmount;
    private BigDecimal airConstFee;
    private BigDecimal insurancePremium;
    /**
     * Withholding amount, rate and current amount are three independent values; the class never
     * multiplies the rate into an amount.
     */
    private BigDecimal withholdingTaxAmount;
    private BigDecimal withholdingTaxrate;
    private BigDecimal curWithholdingTaxAmount;
    /**
     * Not linked to the per-line offsetAmount of InvoiceItemEntryBO; any total over the lines must
     * be worked out and set by the caller.
     */
    private BigDecimal offsetAmount;
    private BigDecimal inOutAmount;

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getInvoiceNoTaxAmount() {
        return invoiceNoTaxAmount;
    }

    public void setInvoiceNoTaxAmount(BigDecimal invoiceNoTaxAmount) {
        this.invoiceNoTaxAmount = invoiceNoTaxAmount;
    }

    /**
     * The underscore is part of the property name and so appears in the accessor names as well.
     */
    public BigDecimal getTaxAmount_invoice() {
        return taxAmount_invoice;
    }

    public void setTaxAmount_invoice(BigDecimal taxAmount_invoice) {
        this.taxAmount_invoice = taxAmount_invoice;
    }

    public String getAllTaxRate() {
        return allTaxRate;
    }

    public void setAllTaxRate(String allTaxRate) {
        this.allTaxRate = allTaxRate;
    }

    public String getTaxDetails() {
        return taxDetails;
    }

    public void setTaxDetails(String taxDetails) {
        this.taxDetails = taxDetails;
    }

    public BigDecimal getGatherTotalAmount() {
        return gatherTotalAmount;
    }

    public void setGatherTotalAmount(BigDecimal gatherTotalAmount) {
        this.gatherTotalAmount = gatherTotalAmount;
    }

    public BigDecimal getGatherTaxAmount() {
        return gatherTaxAmount;
    }

    public void setGatherTaxAmount(BigDecimal gatherTaxAmount) {
        this.gatherTaxAmount = gatherTaxAmount;
    }

    public BigDecimal getOtherTotalTaxAmount() {
        return otherTotalTaxAmount;
    }

    public void setOtherTotalTaxAmount(BigDecimal otherTotalTaxAmount) {
        this.otherTotalTaxAmount = otherTotalTaxAmount;
    }

    public BigDecimal getAirConstFee() {
        return airConstFee;
    }

    public void setAirConstFee(BigDecimal airConstFee) {
        this.airConstFee = airConstFee;
    }

    public BigDecimal getInsurancePremium() {
        return insurancePremium;
    }

    public void setInsurancePremium(BigDecimal insurancePremium) {
        this.insurancePremium = insurancePremium;
    }

    public BigDecimal getWithholdingTaxAmount() {
        return withholdingTaxAmount;
    }

    public void setWithholdingTaxAmount(BigDecimal withholdingTaxAmount) {
        this.withholdingTaxAmount = withholdingTaxAmount;
    }

    public BigDecimal getWithholdingTaxrate() {
        return withholdingTaxrate;
    }

    public void setWithholdingTaxrate(BigDecimal withholdingTaxrate) {
        this.withholdingTaxrate = withholdingTaxrate;
    }

    public BigDecimal getCurWithholdingTaxAmount() {
        return curWithholdingTaxAmount;
    }

    public void setCurWithholdingTaxAmount(BigDecimal curWithholdingTaxAmount) {
        this.curWithholdingTaxAmount = curWithholdingTaxAmount;
    }

    public BigDecimal getOffsetAmount() {
        return offsetAmount;
    }

    public void setOffsetAmount(BigDecimal offsetAmount) {
        this.offsetAmount = offsetAmount;
    }

    public BigDecimal getInOutAmount() {
        return inOutAmount;
    }

    public void setInOutAmount(BigDecimal inOutAmount) {
        this.inOutAmount = inOutAmount;
    }
}
