/*
 * Control values of trip standards on reimbursement rows.
 */
package kd.fi.er.business.tripstd.service;

import java.math.BigDecimal;

public interface IErTripStdControlService {

    /** The allowance days of a trip of dayCount calendar days (first and last day counted) in the company. */
    BigDecimal calDaycount(int dayCount, Long companyId);
}
