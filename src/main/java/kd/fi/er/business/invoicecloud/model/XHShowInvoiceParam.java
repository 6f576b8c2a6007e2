/*
 * A page of the built-in invoice cloud to open from an invoice service view: the form id, how it
 * is shown, its custom parameters and the callback that closing it fires.
 */
package kd.fi.er.business.invoicecloud.model;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView;

public class XHShowInvoiceParam {

    private InvoiceServiceProxyView formView;
    private String formId;
    private ShowType showType;
    private Map<String, Object> customParams;
    private CloseCallBack callBack;

    public InvoiceServiceProxyView getFormView() {
        return formView;
    }

    public void setFormView(InvoiceServiceProxyView formView) {
        this.formView = formView;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public CloseCallBack getCallBack() {
        return callBack;
    }

    public void setCallBack(CloseCallBack callBack) {
        this.callBack = callBack;
    }
}
