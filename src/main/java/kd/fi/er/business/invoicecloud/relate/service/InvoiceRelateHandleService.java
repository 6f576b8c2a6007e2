/*
 * Runs one invoice-relate pass on a form view. It picks a handler for the view's invoice mapping
 * type and lets the handler veto or annotate the pass through a BeforeRelateEvent. It then shows
 * any message and runs the relate and after-relate steps on that same handler.
 */
package kd.fi.er.business.invoicecloud.relate.service;

import java.util.Set;

import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.relate.handler.AbstractInvoiceRelateHandler;
import kd.fi.er.business.invoicecloud.relate.model.BeforeRelateEvent;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;

public class InvoiceRelateHandleService {
    private final IFormView formView;
    /**
     * Both selection sets stay null when the one-argument constructor is used, and handle() then
     * asks for a handler without a row selection.
     */
    private Set<Long> selectExpenseRowIds;
    private Set<Long> selectInvoiceRowIds;

    public InvoiceRelateHandleService(IFormView formView) {
        this.formView = formView;
    }

    public InvoiceRelateHandleService(IFormView formView, Set<Long> selectExpenseRowIds, Set<Long> selectInvoiceRowIds) {
        this.formView = formView;
        this.selectExpenseRowIds = selectExpenseRowIds;
        this.selectInvoiceRowIds = selectInvoiceRowIds;
    }

    public void handle() {
        AbstractInvoiceRelateHandler handler ;
        // The selection is passed only when both sets are non-null; if just one was given, both
        // are ignored and the plain handler is used.
        if(selectExpenseRowIds!=null && selectInvoiceRowIds!=null){
            handler = AbstractInvoiceRelateHandler.getHandler(formView, ErEntityTypeUtils.getInvoiceMappingType(formView), selectExpenseRowIds, selectInvoiceRowIds);
        }else {
            handler = AbstractInvoiceRelateHandler.getHandler(formView, ErEntityTypeUtils.getInvoiceMappingType(formView));
        }
        BeforeRelateEvent beforeRelateEvent = new BeforeRelateEvent();
        handler.beforeInvoiceRelate(beforeRelateEvent);
        String msg = beforeRelateEvent.getMsg();
        // On cancel, an "error" level shows an error notification and any other level, null
        // included, shows a tip; returning here skips both the relate and after-relate steps.
        if (beforeRelateEvent.isCancel()) {
            String errLevel = beforeRelateEvent.getErrLevel();
            if("error".equals(errLevel)){
                formView.showErrorNotification(msg);
            }else {
                formView.showTipNotification(msg);
            }
            return;
        }
        // On a pass that is not cancelled, a message is only informational: it is shown as a tip
        // and the relate still runs.
        if(StringUtils.isNotEmpty(msg)){
            formView.showTipNotification(msg);
        }

        handler.handleInvoiceRelate();

        handler.afterInvoiceRelate();
    }
}
