/*
 * An amount reimbursed on a day.
 */
package kd.fi.er.business.daily.service.model;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * Mutable holder of an amount and the date it happened; both fields start null, and the setters
 * store any value, null included, without checks.
 */
public class ReimburseAmountBO {

    private BigDecimal amount;
    private LocalDate happenDate;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public LocalDate getHappenDate() {
        return happenDate;
    }

    public void setHappenDate(LocalDate happenDate) {
        this.happenDate = happenDate;
    }
}
