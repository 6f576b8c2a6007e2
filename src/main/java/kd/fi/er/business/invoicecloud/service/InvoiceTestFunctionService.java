/*
 * Test pages of the invoice import: in a development environment (ErStdConfig.isDev) with the
 * simulator switched on for the client, the import opens a page that simulates the invoice cloud
 * instead of the cloud's page. Each method answers whether it opened the simulator, so the caller
 * skips the real page.
 */
package kd.fi.er.business.invoicecloud.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.list.MobileListShowParameter;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ImportInvoiceIframeUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;

public interface InvoiceTestFunctionService {

    /** PC: opens er_invoicecloudtest_pc, which returns to the importing plugin under its fire key. */
    default boolean showImportInvoicePageInPCTest(InvoiceServiceProxyView viewProxy, ImportInvoiceIframeUrlReqExtParam importRequestParam) {
        if (!ErStdConfig.isDev() || !ErStdConfig.getShowImportInvoiceDataSimulatorPC()) {
            return false;
        }
        FormModel formModel = new FormModel("er_invoicecloudtest_pc", "", "14", true, new HashMap<>());
        formModel.setShowTitle(false);
        ShowPageUtils.showPage(formModel, viewProxy,
                new CloseCallBack(importRequestParam.getCurrentPluginClassName(), importRequestParam.getFireKey()));
        return true;
    }

    /**
     * Mobile: opens the prepared invoice data (er_invoicedata_pre) as a lookup list, which returns
     * to the importing plugin under IMPORT_INVOICE_IN_MOB.
     */
    default boolean showImportInvoicePageInMobTest(InvoiceServiceProxyView viewProxy, ImportInvoiceIframeUrlReqExtParam importRequestParam) {
        if (!ErStdConfig.isDev() || !ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
            return false;
        }
        MobileListShowParameter parameter = new MobileListShowParameter();
        parameter.setBillFormId("er_invoicedata_pre");
        parameter.setFormId("bos_moblisttabf7");
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("formType", "6");
        paramMap.put("needCallBack", Boolean.TRUE);
        paramMap.put("formName", ResManager.loadKDString("费用明细", "InvoiceService_2", "fi-er-business"));
        parameter.setCustomParams(paramMap);
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setLookUp(true);
        parameter.setCloseCallBack(new CloseCallBack(importRequestParam.getCurrentPluginClassName(), "IMPORT_INVOICE_IN_MOB"));
        parameter.setAppId("18XD+/5EDN8X");
        parameter.setHasRight(true);
        viewProxy.showForm(parameter);
        return true;
    }
}
