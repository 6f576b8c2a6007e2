/*
 * Open-API writes on the daily reimbursement bill.
 */
package kd.fi.er.business.ai.service;

import kd.fi.er.business.ai.service.mutation.BillTypeRegistry;

/**
 * Open-API writes on the daily reimbursement bill: submit (with optional new expense
 * rows and head values), unsubmit and invalid are the base class's.
 */
public class DailyReimBillOpenApiService extends AbstractBillOpenApiService {

    @Override
    protected String getFormId() {
        return BillTypeRegistry.getFormId(BillTypeRegistry.DAILY_REIMBURSE);
    }

    @Override
    protected String getEntryKey() {
        return "expenseentryentity";
    }
}
