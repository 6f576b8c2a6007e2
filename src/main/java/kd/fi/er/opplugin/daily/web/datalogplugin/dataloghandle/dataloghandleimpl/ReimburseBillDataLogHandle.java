/*
 * Data-log snapshot of daily and public reimbursement bills: amounts, expense lines, payee lines
 * and loan write-offs.
 */
package kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.dataloghandleimpl;

import java.util.Map;

import kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.ErDataLogHandle;

/**
 * Adds a third entry for loan write-offs to the two entries the other daily handles log.
 */
public class ReimburseBillDataLogHandle extends ErDataLogHandle {

    @Override
    protected String[] headFields() {
        // encashamount takes the place of the balance amount used by the loan and prepayment
        // handles.
        return new String[] {"expenseamount", "approveamount", "encashamount"};
    }

    @Override
    protected Map<String, String[]> entryFields() {
        // The three entries are written in this order; the expense entry logs more fields here,
        // among them reimburser and taxamount.
        return entries("expenseentryentity", new String[] {"expenseitem", "entrycurrency", "reimburser", "expenseamount",
                "orientryamount", "expeapproveamount", "expeapprovecurramount", "taxamount"},
            "accountentry", new String[] {"payer", "payeraccount", "orireceiveamount", "receiveamount"},
            "writeoffmoney", new String[] {"loanbillno", "loanamount", "orideductamount", "deductamount"});
    }
}
