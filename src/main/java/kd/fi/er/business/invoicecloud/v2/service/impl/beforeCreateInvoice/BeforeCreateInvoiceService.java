/*
 * Abstract base for steps that run before an invoice is created; it adds nothing of its own and
 * only passes the invoice context up to the shared service base.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.beforeCreateInvoice;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;

/**
 * 创建发票前执行的业务处理，
 * 例如：获取数据模型，操作数据模型等操作
 */
public abstract class BeforeCreateInvoiceService extends AbstractInvoiceService  {

    public BeforeCreateInvoiceService(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

}
