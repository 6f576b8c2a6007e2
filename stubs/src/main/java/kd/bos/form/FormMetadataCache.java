// Stand-in for the platform: form configurations, derived from the form id alone.
package kd.bos.form;

public final class FormMetadataCache {

    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(formId);
    }

    static boolean isMobile(String formId) {
        return formId != null && (formId.endsWith("_mob") || formId.endsWith("_mb"));
    }
}
