/*
 * Invoice mapping of withholding bills: flat expense rows in "expenseentryentity".
 */
package kd.fi.er.common.invoice.model.mapping;

/**
 * Invoice mapping of withholding bills: flat expense rows in "expenseentryentity".
 */
public class WithholdingInvoiceMappingType extends InvoiceBillMappingType {

    private static final WithholdingInvoiceMappingType INSTANCE = new WithholdingInvoiceMappingType();

    protected WithholdingInvoiceMappingType() {
        super("expenseentryentity", null, "expenseamount", "currexpenseamount", "expeapproveamount", "is_special_invoice");
    }

    public static InvoiceBillMappingType getInvoiceBillMappingType() {
        return INSTANCE;
    }
}
