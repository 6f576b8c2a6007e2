/*
 * One quick reimbursement from the invoice package: the form plugin it runs in and the parameters
 * of the bill form it builds (form id, caption, show type and the custom parameters the steps add).
 */
package kd.fi.er.business.invoicecloud.invoicepackage.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class QuickReimContext {

    private final AbstractFormPlugin plugin;
    private final BuildParam buildParam;

    public QuickReimContext(AbstractFormPlugin plugin, BuildParam buildParam) {
        this.plugin = plugin;
        this.buildParam = buildParam;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public BuildParam getBuildParam() {
        return buildParam;
    }

    public static class BuildParam {

        private final String formId;
        private final String caption;
        private final ShowType showType;
        private final Map<String, Object> customParam = new HashMap<>();

        public BuildParam(String formId, String caption, ShowType showType) {
            this.formId = formId;
            this.caption = caption;
            this.showType = showType;
        }

        public String getFormId() {
            return formId;
        }

        public String getCaption() {
            return caption;
        }

        public ShowType getShowType() {
            return showType;
        }

        public Map<String, Object> getCustomParam() {
            return customParam;
        }

        public void putCustomParam(String key, Object value) {
            customParam.put(key, value);
        }
    }
}
