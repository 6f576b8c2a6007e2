/*
 * Gets an access token of the invoice cloud for the company's client id: POSTs client_id,
 * timestamp and sign = md5(client id + client secret + timestamp) to /api/token and returns the
 * raw answer, {"errcode", "description", "access_token"}.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.common.utils.MD5;

public class TokenAction {

    static final String PATH = "/api/token";

    private final InvoiceCloudCfgBO config;

    public TokenAction(InvoiceCloudCfgBO config) {
        this.config = config;
    }

    public String execute() {
        String timestamp = String.valueOf(System.currentTimeMillis());
        JSONObject request = new JSONObject(true);
        request.put("client_id", config.getClientId());
        request.put("timestamp", timestamp);
        request.put("sign", MD5.md5crypt(config.getClientId() + config.getClientSecret() + timestamp));
        return InvoiceCloudAction.post(InvoiceCloudAction.address(PATH), request.toJSONString());
    }
}
