/*
 * Handler registered for the daily reimbursement mapping type, using the shared relate flow
 * unchanged.
 */
package kd.fi.er.business.invoicecloud.relate.handler;

import java.util.Set;

import kd.bos.form.IFormView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;

public class DailyReimburseInvoiceRelateHandler extends AbstractInvoiceRelateHandler {

    /**
     * Both constructors match the exact signatures that getHandler looks up through reflection, so
     * neither can be removed.
     */
    public DailyReimburseInvoiceRelateHandler(IFormView formView, InvoiceBillMappingType mappingType) {
        super(formView, mappingType);
    }

    public DailyReimburseInvoiceRelateHandler(IFormView formView, InvoiceBillMappingType mappingType, Set<Long> selectExpenseRowIds, Set<Long> selectInvoiceRowIds) {
        super(formView, mappingType, selectExpenseRowIds, selectInvoiceRowIds);
    }

}
