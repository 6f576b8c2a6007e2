/*
 * Loan balances of a person.
 */
package kd.fi.er.business.servicehelper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 借款余额
 */
public class LoanBalanceServiceHelper {

    /**
     * Loan bill entity whose rows are summed for the balance.
     */
    private static final String LOAN_BILL = "er_dailyloanbill";

    /**
     * 个人在某币别下尚未还款的借款余额：已审核、待付款、已付款的借款单余额之和
     */
    public static BigDecimal getPersonalLoanBalance(Long userId, Long currencyId) {
        // A missing user or currency gives zero rather than null, so callers can do arithmetic on
        // the result without a check.
        if (userId == null || currencyId == null) {
            return BigDecimal.ZERO;
        }
        QFilter filter = new QFilter("applier.id", "=", userId);
        filter.and(new QFilter("currency.id", "=", currencyId));
        filter.and(new QFilter("billstatus", "in", new String[]{"E", "F", "G"}));
        // One row per matching loan bill, with its remaining balance.
        DynamicObjectCollection loans = QueryServiceHelper.query(LOAN_BILL, "id,balanceamount", new QFilter[]{filter});
        BigDecimal balance = BigDecimal.ZERO;
        for (DynamicObject loan : loans) {
            BigDecimal amount = loan.getBigDecimal("balanceamount");
            // A row with no balance is skipped so add does not fail; for example, 100, null and 50
            // sum to 150.
            if (amount != null) {
                balance = balance.add(amount);
            }
        }
        // No matching bills leaves the starting ZERO.
        return balance;
    }

    /**
     * Private constructor: the class only offers static methods.
     */
    private LoanBalanceServiceHelper() {
    }
}
