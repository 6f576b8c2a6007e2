/*
 * Invoice mapping of daily reimbursement bills and city transport bills.
 */
package kd.fi.er.common.invoice.model.mapping;

/**
 * Invoice mapping of daily reimbursement bills and city transport bills: flat expense rows in "expenseentryentity".
 */
public class DailyReimburseInvoiceMappingType extends InvoiceBillMappingType {

    private static final DailyReimburseInvoiceMappingType INSTANCE = new DailyReimburseInvoiceMappingType();

    protected DailyReimburseInvoiceMappingType() {
        super("expenseentryentity", null, "expenseamount", "currexpenseamount", "expeapproveamount", "is_special_invoice");
    }

    public static InvoiceBillMappingType getInvoiceBillMappingType() {
        return INSTANCE;
    }
}
