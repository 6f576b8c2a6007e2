/*
 * Picks the rules of a quota control method by the expense item's field value: "A" year to date,
 * "B" by month, "E" by quarter, "C" by year.
 */
package kd.fi.er.business.reimamountctl.method;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.er.common.constant.ErExpenseItemConstant.ReimburseAmountCtlMethod;

public class QuotaCtlMethodFactory {

    private static final QuotaCtlMethodService ACCUMULATIVE = new AccumulativeQuotaCtlMethodServiceImpl();
    private static final QuotaCtlMethodService MONTHLY = new PeriodQuotaCtlMethodServiceImpl(1);
    private static final QuotaCtlMethodService QUARTERLY = new PeriodQuotaCtlMethodServiceImpl(3);
    private static final QuotaCtlMethodService YEARLY = new PeriodQuotaCtlMethodServiceImpl(12);

    private QuotaCtlMethodFactory() {
    }

    public static QuotaCtlMethodService get(String ctrlMethod) {
        ReimburseAmountCtlMethod method = ReimburseAmountCtlMethod.of(ctrlMethod);
        if (method == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("不支持的额度控制方式：%s。",
                    "QuotaCtlMethodFactory_0", "fi-er-business"), ctrlMethod));
        }
        switch (method) {
            case Accumulative:
                return ACCUMULATIVE;
            case Monthly:
                return MONTHLY;
            case Quarterly:
                return QUARTERLY;
            default:
                return YEARLY;
        }
    }
}
