/*
 * Builds the trip strategy for a control mode, using the same mode codes as the expense factory.
 */
package kd.fi.er.business.reimamountctl.strategy;

public class TripQuotaValidateStrategyFactory {

    private TripQuotaValidateStrategyFactory() {}

    public static TripQuotaValidateStrategy getStrategy(String ctrlMode, String ctrlCurrency) {
        // "1": control by employee, "2": control by department
        if ("1".equals(ctrlMode)) {
            return new TripEmpQuotaValidateStrategy(ctrlCurrency);
        } else if ("2".equals(ctrlMode)) {
            return new TripDeptQuotaValidateStrategy(ctrlCurrency);
        } else {
            // Any other mode, null included, gives null, which callers must check before use.
            return null;
        }
    }
}
