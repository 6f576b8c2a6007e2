/*
 * Bundles what is needed to open a form for showing or deleting attachments. It holds the proxied
 * form view, the target and parent form ids, the operation status, the show type, a custom
 * parameter map, a close callback and a caption. Every accessor only stores or returns its field,
 * with no defaults, so any field left unset stays null.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView;
import kd.fi.er.common.invoice.ext.InvoiceExtParam;

public class XHShowDelAttachmentExtParam extends InvoiceExtParam {
    private InvoiceServiceProxyView formView;
    private String formId;
    private String parentFormId;
    private OperationStatus status;
    private ShowType showType;
    /**
     * Kept by reference: the getter returns the very map passed to the setter, so later changes
     * made by the caller show up here too.
     */
    private Map<String, Object> customParam;
    /**
     * Stored as given and not invoked here; whoever opens the form decides whether and when it
     * runs.
     */
    private CloseCallBack callBack;
    private String caption;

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

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public CloseCallBack getCallBack() {
        return callBack;
    }

    public void setCallBack(CloseCallBack callBack) {
        this.callBack = callBack;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
