// Stand-in for the platform: the configuration of a form (caption, model type, default show type).
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {

    private final String formId;

    public FormConfig(String formId) {
        this.formId = formId;
    }

    /** No form metadata here: the caption is the form id. */
    public LocaleString getCaption() {
        return new LocaleString(formId);
    }

    /** "MobileFormModel" for the mobile forms (ids ending in _mob or _mb), else "BillFormModel". */
    public String getModelType() {
        return FormMetadataCache.isMobile(formId) ? "MobileFormModel" : "BillFormModel";
    }

    public ShowType getShowType() {
        return FormMetadataCache.isMobile(formId) ? ShowType.Floating : ShowType.MainNewTabPage;
    }
}
