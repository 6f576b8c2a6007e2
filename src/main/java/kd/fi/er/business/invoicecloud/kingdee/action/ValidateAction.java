/*
 * Checks one invoice against the buyer in the invoice cloud (body: ValidateInvoiceRequestParam).
 * Without a company the settings are found by the buyer tax number of the body.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;

public class ValidateAction extends InvoiceCloudAction {

    static final String PATH = "/api/invoice/validate";

    public ValidateAction(Long orgId, String body) {
        super(orgId, body);
    }

    @Override
    protected String path() {
        return PATH;
    }

    @Override
    protected InvoiceCloudCfgBO config() {
        if (orgId != null) {
            return super.config();
        }
        JSONObject request = JSON.parseObject(body);
        String taxNo = request == null ? null : request.getString("checkBuyerTaxNo");
        return requireConfig(taxNo == null ? null : KingdeeInvoiceCloudConfig.getConfig(taxNo), taxNo);
    }
}
