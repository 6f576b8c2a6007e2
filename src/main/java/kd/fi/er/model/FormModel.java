/*
 * A form to open and how: its form id, caption.
 */
package kd.fi.er.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;

/**
 * A form to open and how: its form id, caption (form name), form type, whether closing it calls
 * back, custom parameters, size and show type. Form types "5" and "6" are mobile pages (opened
 * floating), any other type is a PC page (opened modal). The show parameter is built at once and
 * kept, so changes made to it before showing are kept too.
 */
public class FormModel {

    private final String formId;
    private boolean callBack;
    private final FormShowParameter formShowParameter;

    public FormModel(String formId) {
        this(formId, null, null, false, null);
    }

    public FormModel(String formId, String formName, String formType, boolean callBack, Map<String, Object> customParam) {
        this.formId = formId;
        this.callBack = callBack;
        boolean mobile = "5".equals(formType) || "6".equals(formType);
        formShowParameter = mobile ? new MobileFormShowParameter() : new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(mobile ? ShowType.Floating : ShowType.Modal);
        if (formName != null && !formName.isEmpty()) {
            formShowParameter.setCaption(formName);
        }
        setCustomParam(customParam);
    }

    public String getFormId() {
        return formId;
    }

    public boolean isCallBack() {
        return callBack;
    }

    /**
     * Whether closing the form calls back the plugin that opened it.
     */
    public void setCallBack(boolean callBack) {
        this.callBack = callBack;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        if (customParam != null) {
            formShowParameter.setCustomParams(customParam);
        }
    }

    public void setShowType(ShowType showType) {
        formShowParameter.getOpenStyle().setShowType(showType);
    }

    public void setWidth(int width) {
        styleCss().setWidth(width + "px");
    }

    public void setHeight(int height) {
        styleCss().setHeight(height + "px");
    }

    public void setShowTitle(boolean showTitle) {
        Map<String, String> custParam = formShowParameter.getOpenStyle().getCustParam();
        if (custParam == null) {
            custParam = new HashMap<>(2);
            formShowParameter.getOpenStyle().setCustParam(custParam);
        }
        custParam.put("showTitle", String.valueOf(showTitle));
    }

    private StyleCss styleCss() {
        StyleCss css = formShowParameter.getOpenStyle().getInlineStyleCss();
        if (css == null) {
            css = new StyleCss();
            formShowParameter.getOpenStyle().setInlineStyleCss(css);
        }
        return css;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
