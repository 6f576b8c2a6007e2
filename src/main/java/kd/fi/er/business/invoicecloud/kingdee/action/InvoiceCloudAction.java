/*
 * One call of the invoice cloud's standard API. The call POSTs its JSON body to the API path under
 * the cloud address of the settings (KingdeeInvoiceCloudConfig.getDomain), with an access token
 * that TokenAction gets for the company's client id first (query parameter "access_token").
 * execute returns the cloud's raw answer, {"errcode", "description", ...}, which the caller parses;
 * errcode "0000" is success. No settings for the company, no address, a failed token request or a
 * failed POST raise InvoiceCloudException.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

import org.apache.commons.lang3.StringUtils;

public abstract class InvoiceCloudAction {

    private static final Log log = LogFactory.getLog(InvoiceCloudAction.class);
    static final String SUCCESS = "0000";

    /** The company whose invoice cloud settings sign the call. */
    protected Long orgId;
    /** The JSON body as the caller serialised it. */
    protected String body;

    protected InvoiceCloudAction(Long orgId, String body) {
        this.orgId = orgId;
        this.body = body;
    }

    /** The API path under the cloud address, for example "/api/invoice/delete". */
    protected abstract String path();

    /** The company's settings; none is an error. */
    protected InvoiceCloudCfgBO config() {
        return requireConfig(orgId == null ? null : KingdeeInvoiceCloudConfig.getConfig(orgId), orgId);
    }

    /** The body to send; the given one unless the action builds its own. */
    protected String body(InvoiceCloudCfgBO config) {
        return body;
    }

    public String execute() {
        InvoiceCloudCfgBO config = config();
        String url = address(path()) + "?access_token=" + accessToken(config);
        return post(url, body(config));
    }

    static InvoiceCloudCfgBO requireConfig(InvoiceCloudCfgBO config, Object company) {
        if (config == null) {
            throw new InvoiceCloudException("No enabled invoice cloud settings for company " + company + ".");
        }
        return config;
    }

    static String accessToken(InvoiceCloudCfgBO config) {
        String response = new TokenAction(config).execute();
        JSONObject reply = parse(response);
        if (reply == null || !SUCCESS.equals(reply.getString("errcode")) || StringUtils.isBlank(reply.getString("access_token"))) {
            throw new InvoiceCloudException("The invoice cloud gave no access token: " + (reply == null ? response : reply.getString("description")));
        }
        return reply.getString("access_token");
    }

    static String address(String path) {
        String base = KingdeeInvoiceCloudConfig.getDomain();
        if (StringUtils.isBlank(base)) {
            throw new InvoiceCloudException("The invoice cloud address is not configured.");
        }
        return StringUtils.removeEnd(base.trim(), "/") + path;
    }

    static String post(String url, String json) {
        String response;
        try {
            response = HttpServiceHelper.PostData(url, json);
        } catch (RuntimeException e) {
            throw new InvoiceCloudException(e.getMessage(), e);
        }
        log.info("invoice cloud " + StringUtils.substringBefore(url, "?") + " answered " + response);
        return response;
    }

    private static JSONObject parse(String response) {
        try {
            return JSON.parseObject(response);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
