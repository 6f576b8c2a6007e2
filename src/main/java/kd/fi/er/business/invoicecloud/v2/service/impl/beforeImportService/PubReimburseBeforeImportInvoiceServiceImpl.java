/*
 * Keeps a before-import step for public reimbursement bills whose process call does nothing; the
 * two-argument constructor also stores the given form view in the inherited view field.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService;

import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 发票云对公报销单导入发票前处理，已废弃，不做任何处理
 *
 */
@Deprecated
public class PubReimburseBeforeImportInvoiceServiceImpl extends BeforeImportInvoiceService{

    /**
     * @param invoiceContext
     *              发票云context
     */
    public PubReimburseBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    /**
     * @param invoiceContext
     *              发票云context
     * @param view
     *              表单view
     */
    @SdkDeprecated
    public PubReimburseBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext, IFormView view) {
        // Runs the one-argument constructor first, so the context is stored before the view is
        // set.
        this(invoiceContext);
        this.view = view;
    }

    @Override
    public void process() {
    }

}
