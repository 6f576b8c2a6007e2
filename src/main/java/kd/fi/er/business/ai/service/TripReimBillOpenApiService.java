/*
 * Open-API writes on the trip reimbursement (card grid) bill.
 */
package kd.fi.er.business.ai.service;

import kd.fi.er.business.ai.service.mutation.BillTypeRegistry;

/**
 * Open-API writes on the trip reimbursement (card grid) bill: submit (with optional new expense
 * rows and head values), unsubmit and invalid are the base class's.
 */
public class TripReimBillOpenApiService extends AbstractBillOpenApiService {

    @Override
    protected String getFormId() {
        return BillTypeRegistry.getFormId(BillTypeRegistry.TRIP_REIMBURSE);
    }

    @Override
    protected String getEntryKey() {
        return "tripentry";
    }
}
