/*
 * Builds the expense-entry strategy for a control mode and passes the currency code through
 * unchanged.
 */
package kd.fi.er.business.reimamountctl.strategy;

public class QuotaValidateStrategyFactory {

    private QuotaValidateStrategyFactory() {}

    public static QuotaValidateStrategy getStrategy(String ctrlMode, String ctrlCurrency) {
        // "1": control by employee, "2": control by department
        if ("1".equals(ctrlMode)) {
            return new EmpQuotaValidateStrategy(ctrlCurrency);
        } else if ("2".equals(ctrlMode)) {
            return new DeptQuotaValidateStrategy(ctrlCurrency);
        } else {
            // Any other mode, null included, yields null, so callers must check before use.
            return null;
        }
    }
}
