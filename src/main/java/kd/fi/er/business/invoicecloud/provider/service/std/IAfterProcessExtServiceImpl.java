/*
 * Runs after invoices are imported into a form: it scans the context's invoice entries and, if any
 * has the type value of InvoiceTypeEnum.key_11, shows one tip notification on the view.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import java.util.List;

import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.provider.service.IAfterProcessExtService;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * @description: 导入发票之后的回调
 */
public class IAfterProcessExtServiceImpl implements IAfterProcessExtService {
    @Override
    public void afterProcess(IFormView view, InvoiceContext context) {
        List<InvoiceEntryBO> invoiceEntryBOs = context.getInvoiceEntryBOs();
        // anyMatch stops at the first hit, so the tip appears once however many such entries
        // exist.
        boolean hasOtherInvoice = invoiceEntryBOs.stream()
                .anyMatch(invoice -> InvoiceTypeEnum.key_11.getValue().equals(invoice.getInvoiceType()));
        if(hasOtherInvoice){
            view.showTipNotification("The imported file contains an unexpected invoice type.");
        }
    }
}
