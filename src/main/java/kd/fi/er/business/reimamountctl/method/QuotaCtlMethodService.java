/*
 * The rules of one quota control method (see ErExpenseItemConstant.ReimburseAmountCtlMethod): which
 * period the reimbursed amounts of a check count in, how the lines' amounts add up by month, and
 * which part of a quota record (month1..month12, quarter1..quarter4, totalamount) is the quota.
 */
package kd.fi.er.business.reimamountctl.method;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.reimamountctl.model.ExpItemAmountBO;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;

public interface QuotaCtlMethodService {

    /**
     * "start" and "end" (both included) of the period of the check's month; the BO's own period
     * when it has one; null when the BO has neither.
     */
    Map<String, LocalDate> genHappenDatePeriod(QuotaAmountBO quotaAmountBO);

    /** The lines' amount of each month, running from the start of its period up to that month. */
    Map<YearMonth, BigDecimal> groupAmountDataByHappendate(List<ExpItemAmountBO> expItemAmountBOS);

    /** The lines of each month's period up to and including that month. */
    Map<YearMonth, List<ExpItemAmountBO>> groupListDataByHappenDate(List<ExpItemAmountBO> expItemAmountBOS);

    /** A person's quota for the check's month, from the quota record. */
    BigDecimal getEmpQuotaAmountByCltMethod(DynamicObject quota, QuotaAmountBO reimAmountBO);

    /** A department's quota for the check's month, from the quota record. */
    BigDecimal getDeptQuotaAmountByCltMethod(DynamicObject quota, QuotaAmountBO reimAmountBO);
}
