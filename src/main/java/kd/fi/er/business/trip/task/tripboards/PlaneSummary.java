/*
 * Amount rules of the travel-board summaries.
 */
package kd.fi.er.business.trip.task.tripboards;

import java.math.BigDecimal;

/**
 * Amount rules of the travel-board summaries.
 */
public class PlaneSummary {

    private PlaneSummary() {
    }

    /** Zero for a missing amount or one still at the unset marker, else the amount. */
    public static BigDecimal compareAndSet(BigDecimal amount, BigDecimal unsetMarker) {
        if (amount == null || (unsetMarker != null && amount.compareTo(unsetMarker) == 0)) {
            return BigDecimal.ZERO;
        }
        return amount;
    }
}
