/*
 * Data-log snapshot of prepayment bills: prepaid and balance amounts, prepayment lines and payee
 * lines.
 */
package kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.dataloghandleimpl;

import java.util.Map;

import kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.ErDataLogHandle;

/**
 * Uses the same entry layout as the loan handle; only the head list differs.
 */
public class PrePayBillDataLogHandle extends ErDataLogHandle {

    @Override
    protected String[] headFields() {
        // Two extra head fields and no amount field of its own; the base still adds the common
        // ones such as billno and currency.
        return new String[] {"approveamount", "balanceamount"};
    }

    @Override
    protected Map<String, String[]> entryFields() {
        // Each entry name needs its field array after it, because entries() reads the value at
        // index i + 1.
        return entries("expenseentryentity", new String[] {"expenseitem", "entrycurrency", "orientryamount",
                "expenseamount", "expeapproveamount"},
            "accountentry", new String[] {"payer", "payeraccount", "orireceiveamount", "receiveamount"});
    }
}
