/*
 * One invoice as the outside invoice cloud takes it in a status update: serial number, whether it
 * can be deducted and by how much, the transfer-out amount and reason, and its source.
 */
package kd.fi.er.business.invoicecloud.model;

import java.math.BigDecimal;

public class AWSInvoiceData {

    private String serialNo;
    private Boolean canBeDeduction;
    private BigDecimal entryAmount;
    private BigDecimal outputAmount;
    private String outputReason;
    private String invoiceResource;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public Boolean getCanBeDeduction() {
        return canBeDeduction;
    }

    public void setCanBeDeduction(Boolean canBeDeduction) {
        this.canBeDeduction = canBeDeduction;
    }

    public BigDecimal getEntryAmount() {
        return entryAmount;
    }

    public void setEntryAmount(BigDecimal entryAmount) {
        this.entryAmount = entryAmount;
    }

    public BigDecimal getOutputAmount() {
        return outputAmount;
    }

    public void setOutputAmount(BigDecimal outputAmount) {
        this.outputAmount = outputAmount;
    }

    public String getOutputReason() {
        return outputReason;
    }

    public void setOutputReason(String outputReason) {
        this.outputReason = outputReason;
    }

    public String getInvoiceResource() {
        return invoiceResource;
    }

    public void setInvoiceResource(String invoiceResource) {
        this.invoiceResource = invoiceResource;
    }
}
