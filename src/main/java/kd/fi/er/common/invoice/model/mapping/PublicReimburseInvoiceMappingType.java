/*
 * Invoice mapping of public (corporate) reimbursement bills: flat expense rows in "expenseentryentity".
 */
package kd.fi.er.common.invoice.model.mapping;

/**
 * Invoice mapping of public (corporate) reimbursement bills: flat expense rows in "expenseentryentity".
 */
public class PublicReimburseInvoiceMappingType extends InvoiceBillMappingType {

    private static final PublicReimburseInvoiceMappingType INSTANCE = new PublicReimburseInvoiceMappingType();

    protected PublicReimburseInvoiceMappingType() {
        super("expenseentryentity", null, "expenseamount", "currexpenseamount", "expeapproveamount", "is_special_invoice");
    }

    public static InvoiceBillMappingType getInvoiceBillMappingType() {
        return INSTANCE;
    }
}
