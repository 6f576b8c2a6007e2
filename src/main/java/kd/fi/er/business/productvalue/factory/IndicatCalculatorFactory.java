/*
 * Maps a value-indicator number to the calculator object that computes that indicator, so the
 * choice of calculator lives in one switch. Each indicator comes as a pair of numbers ending in _y
 * and _m, and both numbers of a pair select the same calculator class. The full number, the period
 * string and the OrgCache go to that class's constructor unchanged, so any difference between the
 * two variants is left to the calculator. A new instance is built on every call, and nothing here
 * is cached or shared beyond the OrgCache the caller passes in.
 */
package kd.fi.er.business.productvalue.factory;

import kd.fi.er.business.productvalue.calculator.DailyReimAuditTimelinessCalculator;
import kd.fi.er.business.productvalue.calculator.DailyReimNewQtyCalculator;
import kd.fi.er.business.productvalue.calculator.DailyReimSrcCountCalculator;
import kd.fi.er.business.productvalue.calculator.IProductValueMetricsCalculator;
import kd.fi.er.business.productvalue.calculator.ReimCreateToPayCalculator;
import kd.fi.er.business.productvalue.calculator.TripReimAuditTimelinessCalculator;
import kd.fi.er.business.productvalue.calculator.TripReimNewQtyCalculator;
import kd.fi.er.business.productvalue.calculator.TripReimSrcCountCalculator;
import kd.fi.er.business.productvalue.calculator.TripReimSuppleDurCalculator;
import kd.fi.er.business.productvalue.calculator.TripReqAuditTimelinessCalculator;
import kd.fi.er.business.productvalue.calculator.TripReqNewQtyCalculator;
import kd.fi.er.business.productvalue.calculator.TripReqSuppleDurCalculator;
import kd.fi.er.business.productvalue.calculator.TripReqSuppleRatioCalculator;
import kd.fi.er.business.productvalue.calculator.TripReqSupppleCntCalculator;
import kd.fi.er.business.productvalue.pojo.OrgCache;

/**
 * 价值指标计算工厂类
 */
public class IndicatCalculatorFactory {

    /**
     * The return type is IProductValueMetricsCalculator, so calling code does not depend on which
     * concrete calculator was chosen.
     */
    public static IProductValueMetricsCalculator getIndicatCalculator(String valueIndicatNumber, String period, OrgCache orgCache) {
        // A switch on a String compares values with equals, and a null valueIndicatNumber makes
        // the switch throw NullPointerException before any case is tried.
        switch (valueIndicatNumber) {
            // Cases fall through in pairs. For example, both approval_timeliness_evectionrequest_y
            // and approval_timeliness_evectionrequest_m reach TripReqAuditTimelinessCalculator,
            // and the number itself is still passed on, so the calculator receives the variant
            // that was asked for.
            case "approval_timeliness_evectionrequest_y":
            case "approval_timeliness_evectionrequest_m":
                return new TripReqAuditTimelinessCalculator(valueIndicatNumber, period, orgCache);
            case "approval_timeliness_reimburse_y":
            case "approval_timeliness_reimburse_m":
                return new TripReimAuditTimelinessCalculator(valueIndicatNumber, period, orgCache);
            case "approval_timeliness_dailyreimburse_y":
            case "approval_timeliness_dailyreimburse_m":
                return new DailyReimAuditTimelinessCalculator(valueIndicatNumber, period, orgCache);
            case "docs_add_evectionrequest_y":
            case "docs_add_evectionrequest_m":
                return new TripReqNewQtyCalculator(valueIndicatNumber, period, orgCache);
            case "docs_add_reimburse_y":
            case "docs_add_reimburse_m":
                return new TripReimNewQtyCalculator(valueIndicatNumber, period, orgCache);
            case "docs_add_dailyreimburse_y":
            case "docs_add_dailyreimburse_m":
                return new DailyReimNewQtyCalculator(valueIndicatNumber, period, orgCache);
            case "bc_expense_payment_y":
            case "bc_expense_payment_m":
                return new ReimCreateToPayCalculator(valueIndicatNumber, period, orgCache);
            case "docs_timeliness_evectionrequest_y":
            case "docs_timeliness_evectionrequest_m": //补单率
                return new TripReqSuppleRatioCalculator(valueIndicatNumber, period, orgCache);
            case "docs_timeliness_suptime_evectionrequest_y":
            case "docs_timeliness_suptime_evectionrequest_m": // 补单时长
                return new TripReqSuppleDurCalculator(valueIndicatNumber, period, orgCache);
            case "docs_timeliness_suptime_reimburse_y":
            case "docs_timeliness_suptime_reimburse_m":// 报销补单时长
                return new TripReimSuppleDurCalculator(valueIndicatNumber, period, orgCache);
            // The sq numbers go to their own count calculator, separate from the ratio calculator
            // chosen for docs_timeliness_evectionrequest and the duration calculator chosen for
            // the suptime numbers.
            case "docs_timeliness_sq_evectionrequest_y":
            case "docs_timeliness_sq_evectionrequest_m":
                return new TripReqSupppleCntCalculator(valueIndicatNumber, period, orgCache);
            case "docs_cr_source_reimburse_y":
            case "docs_cr_source_reimburse_m":
                return new TripReimSrcCountCalculator(valueIndicatNumber, period, orgCache);
            case "docs_cr_source_dailyreimburse_y":
            case "docs_cr_source_dailyreimburse_m":
                return new DailyReimSrcCountCalculator(valueIndicatNumber, period, orgCache);
            // Any number not listed, including an empty string or one that differs only in letter
            // case, ends here with an IllegalArgumentException whose message carries the rejected
            // number. A new indicator needs its own case above.
            default:
                throw new IllegalArgumentException("ErValueIndicatNumber is not ：" + valueIndicatNumber);
        }
    }


}
