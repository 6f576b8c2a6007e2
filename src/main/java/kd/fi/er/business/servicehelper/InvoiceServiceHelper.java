/*
 * Builds what the outside invoice cloud service (OutsideInvoiceService) sends or shows for a bill:
 * the query of invoice details by serial number, and the PC page that lists the bill's invoices.
 * The buyer (tax number and name) comes from the invoice cloud settings of the invoice org, and
 * the bill is known to the cloud by its key "<main entity>_<id>" unless the caller names one.
 */
package kd.fi.er.business.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryInvoiceDetailExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ShowInvoiceUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.StringUtils;

public class InvoiceServiceHelper {

    private InvoiceServiceHelper() {
    }

    /**
     * The detail query for the request's serial numbers (comma joined): buyer and cost company from
     * the settings of the invoice org (left empty when the org has none), the bill's cloud key as
     * bill id, and the request's extra parameters.
     */
    public static QueryInvoiceDetailExtParam buildAWSQueryInvoiceDetailParam(InvoiceServiceProxyDynamicObject dataEntity,
            QueryInvoiceReqExtParam request) {
        QueryInvoiceDetailExtParam detail = new QueryInvoiceDetailExtParam();
        detail.setSerialNo(request.getSerialNos() == null ? "" : String.join(",", request.getSerialNos()));
        Long orgId = request.getInvoiceOrgId();
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgId);
        if (config != null) {
            detail.setTaxNo(config.getTaxRegnum());
            detail.setCompanyName(config.getFirmname());
            detail.setCostCompany(String.valueOf(orgId));
        }
        detail.setBillId(StringUtils.isNotBlank(request.getBillId()) ? request.getBillId() : APIHelper.getBillNoCachedInCloud(dataEntity));
        if (request.getExtParamMap() != null) {
            detail.getExtParamMap().putAll(request.getExtParamMap());
        }
        return detail;
    }

    /**
     * The PC page (er_invoicecloudpage_pc, actionType "showInvoice") that lists the invoices of the
     * request; bill key and number default to the bill's own. Closing it calls the requesting
     * plugin back under its fire key. No invoice cloud settings for the org is an error.
     */
    public static FormShowParameter buildOutShowInvoiceParameter(InvoiceServiceProxyView view, InvoiceServiceProxyDynamicObject dataEntity,
            ShowInvoiceUrlReqExtParam request) {
        if (KingdeeInvoiceCloudConfig.getConfig(request.getOrgId()) == null) {
            throw new KDBizException(ResManager.loadKDString("该公司未启用发票云，无法查看发票。", "InvoiceServiceHelper_0", "fi-er-business"));
        }
        JSONObject requestJson = (JSONObject) JSON.toJSON(request);
        if (StringUtils.isBlank(request.getBillId())) {
            requestJson.put("billId", APIHelper.getBillNoCachedInCloud(dataEntity));
        }
        if (StringUtils.isBlank(request.getBillNumber()) && dataEntity.containsProperty("billno")) {
            requestJson.put("billNumber", dataEntity.getString("billno"));
        }
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("actionType", "showInvoice");
        customParam.put("showInvoiceUrlReqParam", requestJson.toJSONString());

        FormModel formModel = new FormModel("er_invoicecloudpage_pc", "", "14", true, customParam);
        ErStdConfig.PageSize pageSize = ErStdConfig.getImportInvoicePageSize();
        formModel.setWidth(pageSize.getWidth());
        formModel.setHeight(pageSize.getHeight());
        formModel.setShowTitle(false);
        FormShowParameter parameter = formModel.getFormShowParameter();
        parameter.setCloseCallBack(new CloseCallBack(request.getCurrentPluginClassName(), request.getFireKey()));
        return parameter;
    }
}
