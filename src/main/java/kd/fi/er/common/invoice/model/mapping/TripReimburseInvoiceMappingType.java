/*
 * Invoice mapping of trip reimbursement bills.
 */
package kd.fi.er.common.invoice.model.mapping;

/**
 * Invoice mapping of trip reimbursement bills: expense rows "entryentity" nested in the trip rows
 * "tripentry".
 */
public class TripReimburseInvoiceMappingType extends InvoiceBillMappingType {

    private static final TripReimburseInvoiceMappingType INSTANCE = new TripReimburseInvoiceMappingType();

    protected TripReimburseInvoiceMappingType() {
        super("entryentity", "tripentry", "orientryamount", "entryamount", "orientryappamount", "isvactax");
    }

    public static InvoiceBillMappingType getInvoiceBillMappingType() {
        return INSTANCE;
    }
}
