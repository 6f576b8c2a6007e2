/*
 * How much of a quota's current month has been released for use.
 */
package kd.fi.er.business.amount.control;

import java.math.BigDecimal;

public interface AmountFreedService {

    /** The released share of the current month's quota, from 0 to 1, for the company and expense item. */
    BigDecimal getHaveFreededAmount(Long companyId, Long expenseItemId);
}
