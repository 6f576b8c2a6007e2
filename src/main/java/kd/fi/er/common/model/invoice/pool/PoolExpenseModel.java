/*
 * An expense row (invoice line) of a billing pool record.
 */
package kd.fi.er.common.model.invoice.pool;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 票据池单据费用明细（发票商品行）
 */
public class PoolExpenseModel {

    private String goodsCode;
    private String goodsName;
    private String specModel;
    /**
     * The unit is held as a Long id here, while InvoiceItemEntryBO holds it as a String, so
     * copying between the two needs a lookup.
     */
    private Long unitId;
    private BigDecimal num;
    private BigDecimal unitPrice;
    /**
     * The line amount is named entryAmount here, where InvoiceItemEntryBO calls it totalAmount.
     */
    private BigDecimal entryAmount;
    private BigDecimal excludeAmount;
    /**
     * A String, while InvoiceItemEntryBO keeps the rate as a BigDecimal; the separate
     * invoiceItemBaseTaxRateId is stored beside it and is not derived from it.
     */
    private String invoiceItemTaxRate;
    private Long invoiceItemBaseTaxRateId;
    private BigDecimal invoiceItemTaxAmount;
    /**
     * Both Boolean flags have no default and so stay null until set, unlike the FALSE defaults on
     * InvoiceItemEntryBO; unboxing an unset flag throws a NullPointerException.
     */
    private Boolean invoiceItemOffset;
    private Boolean invoiceCloudOffset;
    /**
     * Stored and returned by reference, so changing the returned Date changes this row.
     */
    private Date reimDate;

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getSpecModel() {
        return specModel;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public BigDecimal getEntryAmount() {
        return entryAmount;
    }

    public void setEntryAmount(BigDecimal entryAmount) {
        this.entryAmount = entryAmount;
    }

    public BigDecimal getExcludeAmount() {
        return excludeAmount;
    }

    public void setExcludeAmount(BigDecimal excludeAmount) {
        this.excludeAmount = excludeAmount;
    }

    public String getInvoiceItemTaxRate() {
        return invoiceItemTaxRate;
    }

    public void setInvoiceItemTaxRate(String invoiceItemTaxRate) {
        this.invoiceItemTaxRate = invoiceItemTaxRate;
    }

    public Long getInvoiceItemBaseTaxRateId() {
        return invoiceItemBaseTaxRateId;
    }

    public void setInvoiceItemBaseTaxRateId(Long invoiceItemBaseTaxRateId) {
        this.invoiceItemBaseTaxRateId = invoiceItemBaseTaxRateId;
    }

    public BigDecimal getInvoiceItemTaxAmount() {
        return invoiceItemTaxAmount;
    }

    public void setInvoiceItemTaxAmount(BigDecimal invoiceItemTaxAmount) {
        this.invoiceItemTaxAmount = invoiceItemTaxAmount;
    }

    public Boolean getInvoiceItemOffset() {
        return invoiceItemOffset;
    }

    public void setInvoiceItemOffset(Boolean invoiceItemOffset) {
        this.invoiceItemOffset = invoiceItemOffset;
    }

    public Boolean getInvoiceCloudOffset() {
        return invoiceCloudOffset;
    }

    public void setInvoiceCloudOffset(Boolean invoiceCloudOffset) {
        this.invoiceCloudOffset = invoiceCloudOffset;
    }

    public Date getReimDate() {
        return reimDate;
    }

    public void setReimDate(Date reimDate) {
        this.reimDate = reimDate;
    }
}
