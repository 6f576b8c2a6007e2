// Stand-in for the platform: the data of a "show this bill" card of the AI assistant.
package kd.bos.ais.model;

public class ShowBillFormData {

    private final String appId;
    private final String formId;
    private final Long pkId;

    public ShowBillFormData(String appId, String formId, Long pkId) {
        this.appId = appId;
        this.formId = formId;
        this.pkId = pkId;
    }

    public String getAppId() {
        return appId;
    }

    public String getFormId() {
        return formId;
    }

    public Long getPkId() {
        return pkId;
    }
}
