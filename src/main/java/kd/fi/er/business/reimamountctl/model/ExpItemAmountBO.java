/*
 * One expense line's part in a quota check: the date it counts on, its amount in the quota
 * currency, that currency and the line's running number in the check.
 */
package kd.fi.er.business.reimamountctl.model;

import java.math.BigDecimal;
import java.time.LocalDate;

public class ExpItemAmountBO {

    private final LocalDate happenDate;
    private final BigDecimal amount;
    private final Long currencyId;
    private final int index;

    public ExpItemAmountBO(LocalDate happenDate, BigDecimal amount, Long currencyId, int index) {
        this.happenDate = happenDate;
        this.amount = amount == null ? BigDecimal.ZERO : amount;
        this.currencyId = currencyId;
        this.index = index;
    }

    public LocalDate getHappenDate() {
        return happenDate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public int getIndex() {
        return index;
    }
}
