/*
 * Handler registered for the public reimbursement mapping type, keeping the shared relate flow
 * unchanged.
 */
package kd.fi.er.business.invoicecloud.relate.handler;

import java.util.Set;

import kd.bos.form.IFormView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;

public class PublicReimburseInvoiceRelateHandler extends AbstractInvoiceRelateHandler {

    public PublicReimburseInvoiceRelateHandler(IFormView formView, InvoiceBillMappingType mappingType) {
        super(formView, mappingType);
    }

    /**
     * Needed by getHandler, which chooses this four-argument constructor through reflection when
     * both selected id sets are non-null.
     */
    public PublicReimburseInvoiceRelateHandler(IFormView formView, InvoiceBillMappingType mappingType, Set<Long> selectExpenseRowIds, Set<Long> selectInvoiceRowIds) {
        super(formView, mappingType, selectExpenseRowIds, selectInvoiceRowIds);
    }

}
