/*
 * Key of one preloaded exchange rate: bill company, cost company, source currency, target
 * currency and business date. Two keys with the same five values are equal.
 */
package kd.fi.er.business.trip.context.data;

import java.util.Date;
import java.util.Objects;

public class ExchangeRateDataKey {

    private final Long companyId;
    private final Long costCompanyId;
    private final Long sourceCurrencyId;
    private final Long targetCurrencyId;
    private final Date bizDate;

    /**
     * No value is checked, so any of the five may be null.
     */
    public ExchangeRateDataKey(Long companyId, Long costCompanyId, Long sourceCurrencyId, Long targetCurrencyId, Date bizDate) {
        this.companyId = companyId;
        this.costCompanyId = costCompanyId;
        this.sourceCurrencyId = sourceCurrencyId;
        this.targetCurrencyId = targetCurrencyId;
        this.bizDate = bizDate;
    }

    /**
     * Two keys match when all five values match. The dates are compared by getTime, so Date
     * objects of different classes at the same instant still match, and a null date matches only a
     * null date.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ExchangeRateDataKey)) {
            return false;
        }
        ExchangeRateDataKey other = (ExchangeRateDataKey) o;
        return Objects.equals(companyId, other.companyId) && Objects.equals(costCompanyId, other.costCompanyId)
                && Objects.equals(sourceCurrencyId, other.sourceCurrencyId)
                && Objects.equals(targetCurrencyId, other.targetCurrencyId)
                && Objects.equals(bizDate == null ? null : bizDate.getTime(), other.bizDate == null ? null : other.bizDate.getTime());
    }

    /**
     * The hash uses the same five values, with the date as its millisecond count, so keys that are
     * equal hash alike; the HashMap in ExchangeRates relies on this.
     */
    @Override
    public int hashCode() {
        return Objects.hash(companyId, costCompanyId, sourceCurrencyId, targetCurrencyId, bizDate == null ? null : bizDate.getTime());
    }

    @Override
    public String toString() {
        return "ExchangeRateDataKey{" + companyId + "," + costCompanyId + "," + sourceCurrencyId + "," + targetCurrencyId + "," + bizDate + "}";
    }
}
