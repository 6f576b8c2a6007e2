// Stand-in for the platform: form configurations (derived from the form id alone) and the plugins a form names.
package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.form.plugin.IFormPlugin;

public final class FormMetadataCache {

    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(formId);
    }

    /** The form's plugins, new: resource formplugins.properties, line "form id=plugin class[,plugin class]". */
    public static List<IFormPlugin> getPlugins(String formId) {
        List<IFormPlugin> plugins = new ArrayList<>();
        Properties forms = new Properties();
        try (InputStream in = FormMetadataCache.class.getClassLoader().getResourceAsStream("formplugins.properties")) {
            if (in != null) {
                forms.load(in);
            }
            String names = formId == null ? null : forms.getProperty(formId);
            for (String name : names == null ? new String[0] : names.split(",")) {
                plugins.add((IFormPlugin) Class.forName(name.trim()).getDeclaredConstructor().newInstance());
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("plugins of form " + formId + ": " + e, e);
        }
        return plugins;
    }

    static boolean isMobile(String formId) {
        return formId != null && (formId.endsWith("_mob") || formId.endsWith("_mb"));
    }
}
