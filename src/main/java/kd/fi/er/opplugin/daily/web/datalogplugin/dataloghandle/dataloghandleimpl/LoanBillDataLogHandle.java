/*
 * Data-log snapshot of daily loan bills: loan and balance amounts, loan lines and payee lines.
 */
package kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.dataloghandleimpl;

import java.util.Map;

import kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.ErDataLogHandle;

/**
 * Supplies the loan-bill fields; the base adds the common head fields and drops any field the bill
 * lacks.
 */
public class LoanBillDataLogHandle extends ErDataLogHandle {

    @Override
    protected String[] headFields() {
        // Its own amount field is loanamount, where the contract handle uses expenseamount.
        return new String[] {"loanamount", "approveamount", "balanceamount"};
    }

    @Override
    protected Map<String, String[]> entryFields() {
        // The arguments are pairs of entry name and field array, which entries() reads two at a
        // time.
        return entries("expenseentryentity", new String[] {"expenseitem", "entrycurrency", "orientryamount",
                "expenseamount", "expeapproveamount"},
            "accountentry", new String[] {"payer", "payeraccount", "orireceiveamount", "receiveamount"});
    }
}
