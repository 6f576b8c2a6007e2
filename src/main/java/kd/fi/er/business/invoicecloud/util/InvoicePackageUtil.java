/*
 * Tracks, in the page cache, whether the current form plugin was opened from invoice packaging,
 * and fills a new form's header from the parameters the form was shown with. isFromPackageImport
 * matches the plugin's class name against the show parameters. needDoImportInvoice and
 * setPackageSign then write a PACKAGE_IMPORT marker and the click key, checkPackageSign reads the
 * marker back, and clearPackageSign removes both keys. initPackageFormData and createNewData copy
 * show-parameter values into the data model or into a fresh map.
 */
package kd.fi.er.business.invoicecloud.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.RegisterPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>发票打包相关处理类</p>
 */
public class InvoicePackageUtil {
    private static final Log logger = LogFactory.getLog(InvoicePackageUtil.class);
    /**
     * Returns true only when no PACKAGE_IMPORT marker is cached yet and the plugin matches a
     * packaging source, and it records the marker before returning; otherwise it returns false and
     * changes nothing.
     */
    public static boolean needDoImportInvoice(AbstractFormPlugin plugin){
        String sign = plugin.getPageCache().get("PACKAGE_IMPORT");
        if (StringUtils.isEmpty(sign) && InvoicePackageUtil.isFromPackageImport(plugin)) {
            // 标志发票导入来自打包
            InvoicePackageUtil.setPackageSign(plugin);
            return true;
        }
        return false;
    }

    public static boolean isFromPackageImport(AbstractFormPlugin plugin) {
        // 检查是否来自发票打包场景
        IFormView formView = plugin.getView();
        FormShowParameter showParameter = formView.getFormShowParameter();
        String className = plugin.getClass().getName();
        Object registerPluginList = showParameter.getCustomParam("PACKAGE_PLUGIN_LIST_SIGN");
        // If the registered list is absent or is not a JSONArray, this check is skipped and only
        // PACKAGE_SIGN is tried.
        if (registerPluginList instanceof JSONArray) {
            JSONArray arr = (JSONArray) registerPluginList;
            List<RegisterPlugin> plugins = arr.toJavaList(RegisterPlugin.class);
            for (RegisterPlugin rp : plugins) {
                // A registered entry counts only when it is enabled, and its path must equal the
                // plugin's class name, ignoring case.
                if (rp.isPluginEnable() && StringUtils.equalsIgnoreCase(rp.getInvoicePluginPath(), className)) {
                    return true;
                }
            }
        }
        // PACKAGE_SIGN must be a String or absent, because the cast would fail on any other type.
        String pluginSign = (String) showParameter.getCustomParam("PACKAGE_SIGN");
        if (StringUtils.isNotEmpty(pluginSign) && StringUtils.equalsIgnoreCase(pluginSign, className)) {
            return true;
        }
        return false;
    }

    //设置打包来源标记
    public static void setPackageSign(AbstractFormPlugin plugin) {
        // Repeats the source check, so calling this directly on a page that was not opened by
        // packaging writes nothing.
        if (isFromPackageImport(plugin)) {
            String clickSign = (String) plugin.getView().getFormShowParameter()
                    .getCustomParam("PACKAGE_CLICK_SIGN");
            plugin.getView().getPageCache().put("PACKAGE_IMPORT",
                    "PACKAGE_IMPORT");
            plugin.getView().getPageCache().put("package_clickKey", clickSign);
        }
    }

    /**
     * Both conditions must hold: the page must come from packaging and the marker must already be
     * cached.
     */
    public static boolean checkPackageSign(AbstractFormPlugin plugin) {
        // 检查是否来自发票打包场景
        if (!isFromPackageImport(plugin)) {
            return false;
        }
        String sign = plugin.getPageCache().get("PACKAGE_IMPORT");
        if (StringUtils.isEmpty(sign)) {
            return false;
        }
        return true;
    }

    public static void clearPackageSign(AbstractFormPlugin plugin) {
        String sign = plugin.getPageCache().get("PACKAGE_IMPORT");
        // The click key is removed only together with the marker, so a click key cached without a
        // marker stays in place.
        if (StringUtils.isNotEmpty(sign)) {
            plugin.getPageCache().remove("PACKAGE_IMPORT");
            plugin.getPageCache().remove("package_clickKey");
        }
    }

    public static void initPackageFormData(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        FormShowParameter showParameter = view.getFormShowParameter();
        Object fromAiReimburse = showParameter.getCustomParam("fromAiReimburse");
        // Compares against the String "true", so a Boolean true parameter does not match and the
        // package_ branch runs instead.
        if ("true".equals(fromAiReimburse)){
            // When the initAiReimburse config is off, an AI-reimburse form gets no header values
            // here.
            if(ErStdConfig.getBoolean("initAiReimburse")){
                List<String> headFields = Arrays.asList("applier", "costdept", "org", "company", "costcompany", "currency");
                for (String field : headFields) {
                    model.setValue(field, showParameter.getCustomParam(field));
                }
            }
        }else{
            // Each of these five parameters must be present as a JSONObject carrying an id; a
            // missing one leaves a null reference that is then dereferenced.
            JSONObject applier = (JSONObject) showParameter.getCustomParam("package_applier");
            JSONObject org = (JSONObject) showParameter.getCustomParam("package_org");
            JSONObject company = (JSONObject) showParameter.getCustomParam("package_company");
            JSONObject costCompany = (JSONObject) showParameter.getCustomParam("package_costCompany");
            JSONObject currency = (JSONObject) showParameter.getCustomParam("package_currency");
            model.setValue("applier", applier.getLong("id"));
            // The cost department and the org both take the id of package_org.
            model.setValue("costdept", org.getLong("id"));
            model.setValue("org", org.getLong("id"));
            model.setValue("company", company.getLong("id"));
            model.setValue("costcompany", costCompany.getLong("id"));
            
            model.setValue("currency", currency.getLong("id"));
        }
    }

    /**
     * 
     * @param customParams custom params from formshowparametter
     * @return new Data map
     */
    public static Map<String, Object> createNewData(Map<String, Object> customParams) {
        Map<String, Object> newData = new HashMap<>();
        for (Map.Entry<String, Object> objectEntry : customParams.entrySet()) {
            String key = objectEntry.getKey();
            // Keys without the prefix are dropped; for example "quickreim_amount" becomes
            // "amount", while "amount" alone is not copied.
            if (key.startsWith("quickreim_")) {
                // replace removes every occurrence of the prefix, not only the leading one; for
                // example "quickreim_a_quickreim_b" becomes "a_b".
                String newKey = key.replace("quickreim_", "");
                newData.put(newKey, objectEntry.getValue());
            }
        }
        return newData;
    }

}
