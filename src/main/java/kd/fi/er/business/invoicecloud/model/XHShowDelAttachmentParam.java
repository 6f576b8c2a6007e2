/*
 * Older form of XHShowDelAttachmentExtParam: the attachment page of the built-in invoice cloud to
 * open from a form plugin, with its parent form, status, show type, custom parameters, close
 * callback and caption.
 */
package kd.fi.er.business.invoicecloud.model;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

@Deprecated
public class XHShowDelAttachmentParam {

    /**
     * Holds an AbstractFormPlugin rather than a view type; it is the plugin from which the page is
     * opened.
     */
    private AbstractFormPlugin formView;
    private String formId;
    private String parentFormId;
    /**
     * The status, show type and callback are platform types that are stored as given, with no
     * default put in when they are null.
     */
    private OperationStatus status;
    private ShowType showType;
    /**
     * The map object itself is kept, so entries the caller adds or removes afterwards also show
     * through this getter.
     */
    private Map<String, Object> customParam;
    private CloseCallBack callBack;
    private String caption;

    public AbstractFormPlugin getFormView() {
        return formView;
    }

    public void setFormView(AbstractFormPlugin formView) {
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
