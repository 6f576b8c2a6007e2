/*
 * The key that decides which invoice items merge into one expense entry: goods code, invoice type,
 * expense item and tax rate (rates equal by value, 0.06 = 0.060).
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import java.math.BigDecimal;
import java.util.Objects;

public class GroupKey {

    protected String goodCode;
    protected String invoiceType;
    protected Long itemId;
    protected BigDecimal taxRate;

    public String getGoodCode() {
        return goodCode;
    }

    public void setGoodCode(String goodCode) {
        this.goodCode = goodCode;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    @Override
    public int hashCode() {
        // Trailing zeros are stripped so that rates equal by compareTo also hash alike. Without
        // this, 0.06 and 0.060 could land in different buckets and never be grouped.
        return Objects.hash(goodCode, invoiceType, itemId, taxRate == null ? null : taxRate.stripTrailingZeros());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing exact classes keeps a subclass key from ever equalling a plain GroupKey, and
        // the other way round.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        GroupKey other = (GroupKey) obj;
        // A null rate matches only another null rate. Otherwise rates are compared by value,
        // ignoring scale.
        boolean sameRate = taxRate == null ? other.taxRate == null : other.taxRate != null && taxRate.compareTo(other.taxRate) == 0;
        return sameRate && Objects.equals(goodCode, other.goodCode) && Objects.equals(invoiceType, other.invoiceType)
                && Objects.equals(itemId, other.itemId);
    }
}
