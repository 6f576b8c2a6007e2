/*
 * Opens a modal lookup list for choosing billing pool records for the current bill, but only after
 * confirming that a billing pool configuration exists for the bill's cost company. The cost
 * company, org and company keys, the payer when the bill has one, and the billing pool ids already
 * linked on invoice rows are passed to the list as custom parameters. The user's choice comes back
 * to the given plugin through a close callback keyed by the action id, so that plugin must handle
 * that action id on close.
 */
package kd.fi.er.business.bizinterface.common.billingpool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public interface IBillingPoolService {

    default void showSelectBillingPool(IFormView view, IFormPlugin callBackFormPlugin) {
        // The two-argument form always uses "importbilling" as the action id, so a plugin that
        // calls it must recognise that id in its close handler.
        showSelectBillingPool(view, callBackFormPlugin, "importbilling");
    }

    default void showSelectBillingPool(IFormView view, IFormPlugin callBackFormPlugin, String actionId) {
        IDataModel model = view.getModel();
        Object costCompany = model.getValue("costcompany");
        Object org = model.getValue("org");
        Object company = model.getValue("company");
        List<BillingPoolConfigModel> configModels = BillingPoolConfigUtils.queryPoolConfigs(ErCommonUtils.getPk(costCompany));
        // With no configuration for the cost company, a tip is shown and no list opens; a null
        // cost company still goes through getPk before the lookup.
        if (CollectionUtils.isEmpty(configModels)) {
            view.showTipNotification(ResManager.loadKDString("当前组织未启用账单池配置，请先启用。", "ImportInvoiceForDailyReimPCWithoutExpenseItem_1", "fi-er-formplugin"));
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960");
        styleCss.setHeight("580");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setLookUp(true);
        showParameter.setShowTitle(false);
        showParameter.setBillFormId("er_select_billingpool");
        showParameter.setFormId("bos_listf7");
        Map<String, Object> customParam = new HashMap<>(2);
        customParam.put("costcompany", ErCommonUtils.getPk(costCompany));
        customParam.put("org", ErCommonUtils.getPk(org));
        customParam.put("company", ErCommonUtils.getPk(company));
        // The payer key is added only when the bill's data model defines billpayerid, so bills
        // without that field still open the list.
        if (ErCommonUtils.hasProperties(model, "billpayerid")) {
            customParam.put("billpayerid", ErCommonUtils.getPk(model.getValue("billpayerid")));
        }
        DynamicObjectCollection invoiceEntryDOs = model.getEntryEntity("invoiceentry");
        if (CollectionUtils.isNotEmpty(invoiceEntryDOs)) {
            // Rows with a blank billingpoolid are skipped before getLong is called, so only
            // invoice rows already linked to a pool contribute ids; duplicates are kept as they
            // appear.
            List<Long> ids = invoiceEntryDOs.stream()
                    .filter(item -> StringUtils.isNotBlank(item.getString("billingpoolid")))
                    .map(item -> item.getLong("billingpoolid"))
                    .collect(Collectors.toList());
            customParam.put("billingpoolIds", ids);
        }
        showParameter.setCustomParams(customParam);
        // The callback ties the closing list to callBackFormPlugin and actionId, which is how the
        // selected rows get back to the caller.
        showParameter.setCloseCallBack(new CloseCallBack(callBackFormPlugin, actionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    @Deprecated
    default void setBillingPoolBtnVisble(IFormView view) {

    }
}
