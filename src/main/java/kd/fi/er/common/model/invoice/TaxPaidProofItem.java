/*
 * One tax line of a tax paid proof.
 */
package kd.fi.er.common.model.invoice;

import java.math.BigDecimal;

/**
 * One tax line of a tax paid proof, as the invoice cloud returns it, with the number of its original
 * voucher.
 */
public class TaxPaidProofItem {

    private String name;
    private String taxType;
    private String taxPeriod;
    private BigDecimal actualPaidAmount;
    private String originalNumber;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getOriginalNumber() {
        return originalNumber;
    }

    public void setOriginalNumber(String originalNumber) {
        this.originalNumber = originalNumber;
    }
}
