/*
 * Head amounts of a trip checking payment bill after its write-off rows (writeoffmoney) changed:
 * the loans written off (accloanamount, curraccloanamount: the sums of the rows) and what is left
 * to pay (payamount: the expense rows' actentryamount less the loans written off, not below 0).
 */
package kd.fi.er.business.trip.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.utils.AmountUtils;

public class CheckingPayBillWriteOffMoneyUtil {

    private CheckingPayBillWriteOffMoneyUtil() {
    }

    public static void refreshCheckingPayHeadAmount(DynamicObject bill) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("writeoffmoney");
        BigDecimal loan = BigDecimal.ZERO;
        BigDecimal currLoan = BigDecimal.ZERO;
        if (rows != null) {
            for (DynamicObject row : rows) {
                loan = loan.add(zero(row.getBigDecimal("accloanamount")));
                currLoan = currLoan.add(zero(row.getBigDecimal("curraccloanamount")));
            }
        }
        BigDecimal expense = AmountUtils.getEntryAmount(bill.getDynamicObjectCollection("entryentity"), "actentryamount");
        bill.set("accloanamount", loan);
        bill.set("curraccloanamount", currLoan);
        bill.set("payamount", zero(expense).subtract(loan).max(BigDecimal.ZERO));
    }

    private static BigDecimal zero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
