/*
 * One goods or service line of an invoice, as the invoice cloud returns it (JSON property names).
 */
package kd.fi.er.common.model.invoice;

import java.math.BigDecimal;

/**
 * One goods or service line of an invoice, as the invoice cloud returns it (JSON property names).
 */
public class InvoiceItemVO {

    /**
     * Codes, names, spec and unit are stored as sent, with no trimming or checks.
     */
    private String goodsCode;
    private String goodsName;
    private String specModel;
    private String unit;
    /**
     * The numeric fields are BigDecimal and null when absent; compare them with compareTo, because
     * equals also weighs scale, so 1.0 and 1.00 are not equal.
     */
    private BigDecimal num;
    private BigDecimal unitPrice;
    /**
     * unitPrice and netPrice are held side by side; this class computes neither from the other nor
     * from the tax rate.
     */
    private BigDecimal netPrice;
    /**
     * Nothing checks that detailAmount equals quantity times a price: for a line of 2 at 50, the
     * 100 is only as right as the value that was set.
     */
    private BigDecimal detailAmount;
    private BigDecimal taxRate;
    private BigDecimal taxAmount;
    /**
     * taxType and taxPeriod are free strings, unlike the numeric rate and tax amount above.
     */
    private String taxType;
    private String taxPeriod;
    /**
     * Kept apart from detailAmount and taxAmount; no sum or difference of them is computed here.
     */
    private BigDecimal actualPaidAmount;
    /**
     * The plate and the two dates are strings in the form they arrive, not Date objects, so this
     * class does no parsing or range check on them.
     */
    private String vehPlate;
    private String startDate;
    private String endDate;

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

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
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

    public BigDecimal getNetPrice() {
        return netPrice;
    }

    public void setNetPrice(BigDecimal netPrice) {
        this.netPrice = netPrice;
    }

    public BigDecimal getDetailAmount() {
        return detailAmount;
    }

    public void setDetailAmount(BigDecimal detailAmount) {
        this.detailAmount = detailAmount;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getTaxType() {
        return taxType;
    }

    public void setTaxType(String taxType) {
        this.taxType = taxType;
    }

    public String getTaxPeriod() {
        return taxPeriod;
    }

    public void setTaxPeriod(String taxPeriod) {
        this.taxPeriod = taxPeriod;
    }

    public BigDecimal getActualPaidAmount() {
        return actualPaidAmount;
    }

    public void setActualPaidAmount(BigDecimal actualPaidAmount) {
        this.actualPaidAmount = actualPaidAmount;
    }

    public String getVehPlate() {
        return vehPlate;
    }

    public void setVehPlate(String vehPlate) {
        this.vehPlate = vehPlate;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
