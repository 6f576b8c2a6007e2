/*
 * The totals of one currency: the original amount and the local amount, which starts as the
 * original amount converted at the rate (quote type "1" divides by the rate, any other multiplies).
 */
package kd.fi.er.business.daily.reimburse;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class AmountObject {

    private final String currcyId;
    private BigDecimal orgiAmount;
    private BigDecimal currAmount;

    public AmountObject(String currcyId, BigDecimal orgiAmount, BigDecimal exchangeRate, String quoteType) {
        this.currcyId = currcyId;
        this.orgiAmount = orgiAmount == null ? BigDecimal.ZERO : orgiAmount;
        BigDecimal rate = exchangeRate == null || exchangeRate.signum() == 0 ? BigDecimal.ONE : exchangeRate;
        this.currAmount = "1".equals(quoteType) ? this.orgiAmount.divide(rate, 10, RoundingMode.HALF_UP).stripTrailingZeros()
                : this.orgiAmount.multiply(rate);
    }

    public String getCurrcyId() {
        return currcyId;
    }

    public BigDecimal getOrgiAmount() {
        return orgiAmount;
    }

    public void setOrgiAmount(BigDecimal orgiAmount) {
        this.orgiAmount = orgiAmount;
    }

    public BigDecimal getCurrAmount() {
        return currAmount;
    }

    public void setCurrAmount(BigDecimal currAmount) {
        this.currAmount = currAmount;
    }
}
