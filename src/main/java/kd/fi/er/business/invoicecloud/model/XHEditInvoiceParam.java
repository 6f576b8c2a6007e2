/*
 * Edit of one overseas invoice in the built-in invoice cloud: the invoice's serial number and the
 * values to set (type, currency, amounts, buyer, seller, country and due date).
 */
package kd.fi.er.business.invoicecloud.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceReqParam;

/**
 * Adds these fields to what EditInvoiceReqParam carries; each field stays null until its setter
 * runs, and no setter checks or converts its argument.
 */
public class XHEditInvoiceParam extends EditInvoiceReqParam {

    private String serialNo;
    private String invoiceType;
    /**
     * The currency id and name are stored separately, and nothing here keeps them pointing at the
     * same currency.
     */
    private Long currencyId;
    private String currencyName;
    /**
     * None of the three amounts is derived from the others, so changing one leaves the other two
     * as they were; a caller that edits the total sets invoiceAmount and totalTaxAmount itself.
     */
    private BigDecimal totalAmount;
    private BigDecimal invoiceAmount;
    private BigDecimal totalTaxAmount;
    private String buyerName;
    /**
     * The getter and setter keep this spelling, so the bean property is salerName.
     */
    private String salerName;
    private String country;
    /**
     * java.util.Date is mutable, and the setter keeps the object it is given, so a later change to
     * that Date by the caller also shows here.
     */
    private Date dueDate;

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

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Date getDueDate() {
        return dueDate;
    }

    /**
     * A null argument is stored as it is, which leaves the due date unset.
     */
    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }
}
