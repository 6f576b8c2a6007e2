/*
 * Builds the parameters the PC client needs to open invoice cloud pages in an iframe: selecting or
 * importing invoices, listing a bill's invoices, deleting attachments, editing an invoice and
 * unbinding. Each page method loads an InvoiceCloudCfgBO, starts from the signed common map in
 * getInvoicePCPageCommonParams, and then adds its own keys. Pages that report back also get a
 * socket URL under the client context path, built from getInvoicePCPageSocketParams with the same
 * timestamp and linkKey as the page parameters. The unbind page works differently: it posts a
 * signed request to get an auth code and appends that code to a base URL.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import com.google.common.collect.Maps;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.EditInvoiceIframeReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ImportInvoiceIframeUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.InvoiceUnbindUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ShowInvoiceUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceExtServicePc;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.utils.Er;
import kd.fi.er.common.utils.MD5;

import org.apache.commons.lang3.StringUtils;

/**
 * PC端发票扩展服务。
 */
public class InvoiceExtServicePCImpl implements InvoiceExtServicePc {
    /**
     * Shared logger; the page methods log every URL they build.
     */
    private static final Log log = LogFactory.getLog(InvoiceExtServicePCImpl.class);

    /**
     * One shared SecureRandom that supplies the per-request "random" value in the common
     * parameters.
     */
    private static final Random rand = new SecureRandom();

    /**
     * Builds the select-invoice iframe, where the page parameters travel as content and the socket
     * URL carries actionType selectInvoice.
     */
    @Override
    public IframeParam getImportInvoiceIframeParam(ImportInvoiceIframeUrlReqExtParam request,
                                                   InvoiceServiceProxyView viewProxy) throws InvoiceCloudException {
        // The same timestamp is passed to both the page and the socket parameter builders, so both
        // signatures are computed over one instant.
        String timestamp = String.valueOf(System.currentTimeMillis());
        // A random UUID with hyphens removed gives 32 hex characters, and the same value is placed
        // in both the page content and the socket URL so the two carry a matching key.
        String linkKey = UUID.randomUUID().toString().replace("-", "");


        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(request.getInvoiceCompanyId());

        Map<String, String> urlParams = getInvoicePCPageCommonParams(config, timestamp);
        urlParams.put("billNumber", "0");
        boolean showBindingInvoice = ErStdConfig.isShowBindingInvoice();
        // If bound invoices are hidden, the page is limited to the request's serial numbers;
        // otherwise invoiceSerialNos is left out.
        if (!showBindingInvoice) {
            // 如果不展示已关联的发票，就设置serialNos
            urlParams.put("invoiceSerialNos", request.getSerialNo());
        }
        urlParams.put("bxd_key", StringUtils.isBlank(request.getBillId()) ? "0" : request.getDataEntityName() + "_" + request.getBillId());
        urlParams.put("linkKey", linkKey);
        // A blank optMode falls back to "0".
        String optMode = StringUtils.isBlank(request.getOptMode()) ? "0" : request.getOptMode();
        urlParams.put("optMode", optMode);
        String gridParam = ErStdConfig.gridParam();
        urlParams.put("gridParam", gridParam);
        urlParams.put("resource", "4");
        urlParams.put("billType", request.getEntityName());

        String url = KingdeeInvoiceCloudConfig.getInvoiceSelectURL_PC();

        Map<String, String> params = getInvoicePCPageSocketParams(config, timestamp, linkKey, viewProxy.getPageId());
        params.put("actionType", "selectInvoice");
        // The socket URL takes the form contextPath + "invoicecloud/ws.html?" followed by the
        // joined socket parameters.
        String socketUrl = getCtxPath() + "/ws.html?" + transferMapToUrlParam(params);
        log.info(String.format("【发票云】选择发票的url:%1$s socketurl:%2$s",
                url, socketUrl));

        IframeParam iframeParam = new IframeParam();
        iframeParam.setUrl(url);
        iframeParam.setSocketUrl(socketUrl);
        // content的value不能有null值
        Map<String, Object> temp = urlParams.entrySet().stream()
                .filter(item -> item.getKey() != null && item.getValue() != null)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a));
        iframeParam.setContent(temp);
        return iframeParam;
    }

    /**
     * Builds the invoice list iframe for an existing bill; it has no socket URL, so nothing is
     * pushed back through ws.html.
     */
    @Override
    public IframeParam getShowInvoiceIframeParam(ShowInvoiceUrlReqExtParam request, InvoiceServiceProxyView viewProxy) throws InvoiceCloudException {
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(request.getOrgId());
        String timestamp = String.valueOf(System.currentTimeMillis());
        Map<String, String> urlParams = getInvoicePCPageCommonParams(config, timestamp);

        urlParams.put("billNumber", request.getBillNumber());
        urlParams.put("bxd_key", request.getBillId());
        String optMode = StringUtils.isBlank(request.getOptMode()) ? "0" : request.getOptMode();
        urlParams.put("optMode", optMode);
        String linkKey = UUID.randomUUID().toString().replace("-", "");
        urlParams.put("linkKey", linkKey);
        String gridParam = ErStdConfig.gridParam();
        urlParams.put("gridParam", gridParam);
        // relevanceExpenseId is sent only when it is non-blank, so the page receives no empty key.
        if (!StringUtils.isBlank(request.getRelevanceExpenseId())) {
            urlParams.put("relevanceExpenseId", request.getRelevanceExpenseId());
        }

        String url = KingdeeInvoiceCloudConfig.getInvoiceListURL_PC();

        log.info("【发票云】查看发票列表url:" + url);
        IframeParam iframeParam = new IframeParam();
        iframeParam.setUrl(url);
        // content的value不能有null值
        Map<String, Object> temp = urlParams.entrySet().stream()
                .filter(item -> item.getKey() != null && item.getValue() != null)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a));
        iframeParam.setContent(temp);
        return iframeParam;
    }

    /**
     * Builds the delete-attachment iframe, which carries a socket URL with actionType
     * deleteattach.
     */
    @Override
    public IframeParam getDeleteAttachIframeParam(ImportInvoiceIframeUrlReqExtParam request, InvoiceServiceProxyView viewProxy) throws InvoiceCloudException {
        String timestamp = String.valueOf(System.currentTimeMillis());
        // The invoice company id is preferred; the config is looked up by tax registration number
        // only when that id is null.
        InvoiceCloudCfgBO config = request.getInvoiceCompanyId() != null ?
                KingdeeInvoiceCloudConfig.getConfig(request.getInvoiceCompanyId()) :
                KingdeeInvoiceCloudConfig.getConfig(request.getTaxRegNum());
        Map<String, String> urlParams = getInvoicePCPageCommonParams(config, timestamp);
        // A blank bill id becomes "0", and that one value is sent as both billNumber and bxd_key.
        String billNumber = StringUtils.defaultIfBlank(request.getBillId(), "0");
        urlParams.put("billNumber", billNumber);
        urlParams.put("bxd_key", billNumber);
        String linkKey = UUID.randomUUID().toString().replace("-", "");
        urlParams.put("linkKey", linkKey);
        String url = AllInvoiceUrl.getDeleteAttachPCPageUrl();

        Map<String, String> params = getInvoicePCPageSocketParams(config, timestamp, linkKey, viewProxy.getPageId());
        params.put("actionType", "deleteattach");
        String socketUrl = getCtxPath() + "/ws.html?" + transferMapToUrlParam(params);
        log.info(String.format("【发票云】删除附件的url:%1$s socketurl:%2$s",
                url, socketUrl));

        IframeParam iframeParam = new IframeParam();
        iframeParam.setUrl(url);
        iframeParam.setSocketUrl(socketUrl);
        // content的value不能有null值
        Map<String, Object> temp = urlParams.entrySet().stream()
                .filter(item -> item.getKey() != null && item.getValue() != null)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a));
        iframeParam.setContent(temp);
        return iframeParam;
    }

    /**
     * Gets a one-time auth code from the invoice cloud and returns its unbind page URL. Every
     * failure returns an IframeParam with no URL set.
     */
    @Override
    public IframeParam getInvoiceUnbindUrl(InvoiceUnbindUrlReqExtParam request, InvoiceServiceProxyView viewProxy) throws InvoiceCloudException {
        IframeParam iframeParam = new IframeParam();

        String invoiceUnbindSrc = "";
        RequestContext reqCon = RequestContext.get();

        // The config comes from the current login org, not from the request. With no config, the
        // user sees an error notification and gets an empty result.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(Long.valueOf(reqCon.getOrgId()));
        if (config == null) {
            viewProxy.showErrorNotification(ResManager.loadKDString("当前登录组织未启用发票云配置，请启用或者切换至已启用发票云配置的组织。", "InvoiceServiceForPCImpl_0", "fi-er-business"));
            return iframeParam;
        }

        String clientId = config.getClientId();
        String clientSecret = config.getClientSecret();
        Long timestamp = System.currentTimeMillis();
        // This sign covers trimmed client id, trimmed secret and the numeric timestamp. For
        // example, id " a", secret "b " and time 1000 give md5crypt("ab1000"). No tax number or
        // user id is included.
        String sign = MD5.md5crypt((clientId.trim() + clientSecret.trim() + timestamp));
        //userID
        Long userID = Long.valueOf(reqCon.getUserId());
        // Reads phone and email for the current user; null values become empty strings so the
        // request body never holds null.
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id, email, phone", new QFilter[]{new QFilter("id", "=", userID)});
        String userPhone = user.getString("phone");
        userPhone = userPhone == null ? "" : userPhone;
        String userEmail = user.getString("email");
        userEmail = userEmail == null ? "" : userEmail;

        Map<String, Object> params = Maps.newHashMap();
        params.put("client_id", clientId.trim());
        params.put("sign", sign);
        params.put("timestamp", timestamp);
        params.put("eid", userID);
        params.put("phone", userPhone);
        params.put("email", userEmail);
        log.info("client_id : " + clientId + ", timestamp : " + timestamp + ", eid: " + userID);

        Map<String, String> returnMap = null;

        String gainCodeUrl = ErStdConfig.getInvoiceUnbindAuthCode();

        try {
            // Any exception from the POST or the JSON parsing is logged, an error notification is
            // shown, and the empty IframeParam is returned.
            returnMap = (Map<String, String>) Er.jsonToObj(HttpServiceHelper.doPost(gainCodeUrl, params), Map.class);
        } catch (Exception e) {
            log.error("【发票云】invoiceCloud intel error , info : " + e.getMessage(), e);
            viewProxy.showErrorNotification(ResManager.loadKDString("获取发票云请求数据失败，请检查发票云配置或联系管理员。", "InvoiceServiceForPCImpl_1", "fi-er-business"));
            return iframeParam;
        }

        String authCode = returnMap.get("auth_code");
        // A response without auth_code shows a configuration error to the user and returns the
        // empty IframeParam.
        if (authCode == null) {
            log.info(String.format("【发票云】authCode is null , info : %s ", authCode));
            viewProxy.showErrorNotification(ResManager.loadKDString("获取发票云请求数据失败，请检查发票云配置或联系管理员。", "InvoiceServiceForPCImpl_1", "fi-er-business"));
            return iframeParam;
        }

        String src = ErStdConfig.getInvoiceUnbind();
        // The final URL is the configured unbind prefix with the trimmed auth code appended
        // directly, with no separator added here.
        invoiceUnbindSrc = src + authCode.trim();
        log.info("【发票云】invoiceUnbindSrc : " + invoiceUnbindSrc);


        iframeParam.setUrl(invoiceUnbindSrc);
        return iframeParam;
    }

    /**
     * Builds the edit-invoice iframe. Unlike the other pages, its parameters are joined into the
     * URL itself and no content map is set.
     */
    @Override
    public IframeParam getEditInvoiceIframeParam(EditInvoiceIframeReqExtParam request, InvoiceServiceProxyView viewProxy) throws InvoiceCloudException {
        String timestamp = String.valueOf(System.currentTimeMillis());
        String linkKey = UUID.randomUUID().toString().replace("-", "");

        // The org id is preferred, with a fallback to lookup by tax registration number.
        InvoiceCloudCfgBO config = request.getOrgId() != null ?
                KingdeeInvoiceCloudConfig.getConfig(request.getOrgId()) :
                KingdeeInvoiceCloudConfig.getConfig(request.getTaxRegNum());

        Map<String, String> urlParams = getInvoicePCPageCommonParams(config, timestamp);
        urlParams.put("billNumber", "0");
        urlParams.put("indexType", "kingdeecq000");
        urlParams.put("gridParam", ErStdConfig.gridParam());
        urlParams.put("serialNo", request.getSerialNo());
        urlParams.put("linkKey", linkKey);

        String editInvoiceUrlPc = AllInvoiceUrl.getEditInvoiceUrlPc();
        // The query string is the joined urlParams, so parameter order follows HashMap iteration
        // rather than insertion order.
        String url = editInvoiceUrlPc + "?" + transferMapToUrlParam(urlParams);

        Map<String, String> params = getInvoicePCPageSocketParams(config, timestamp, linkKey, viewProxy.getPageId());
        params.put("actionType", "editInvoice");
        String socketUrl = getCtxPath() + "/ws.html?" + transferMapToUrlParam(params);
        log.info(String.format("【发票云】修改发票的url:%1$s socketurl:%2$s",
                url, socketUrl));

        IframeParam iframeParam = new IframeParam();
        iframeParam.setUrl(url);
        iframeParam.setSocketUrl(socketUrl);
        return iframeParam;
    }

    /**
     * The confirmation text shown before the user closes the import page.
     */
    @Override
    public String getShowMessageBeforeCloseImportInvoicePage() {
        return ResManager.loadKDString("关闭窗口后，再次打开需重新扫描，是否确认关闭？", "EM-D-182702", "fi-er-business");
    }


    /**
     * 导发票iframe的通用参数
     */
    private Map<String, String> getInvoicePCPageCommonParams(InvoiceCloudCfgBO config, String timestamp) {
        // Signs with client id, secret, tax number, user id and timestamp in that order. For
        // example, "a", "b", "T", "7" and "1000" give md5crypt("abT71000"), so any change to this
        // order changes the signature.
        RequestContext requestContext = RequestContext.get();
        String userId = requestContext.getUserId();
        String taxRegNum = config.getTaxRegnum();
        String client_id = config.getClientId();
        String client_secret = config.getClientSecret();
        Map<String, String> urlParams = new HashMap<>();
        urlParams.put("timestamp", timestamp);
        urlParams.put("client_id", client_id);
        urlParams.put("tin", taxRegNum);
        String companyName = config.getFirmname();
        // An empty firm name is replaced with a fixed placeholder so ghf_mc is never empty.
        if (StringUtils.isEmpty(companyName)) {
            companyName = "no company name";
        }
        urlParams.put("ghf_mc", companyName);
        String rawSign = client_id + client_secret + taxRegNum + userId + timestamp;
        urlParams.put("sign", MD5.md5crypt(rawSign));
        urlParams.put("eid", userId);
        // nextInt(Integer.MAX_VALUE) yields a value from 0 to 2147483646.
        urlParams.put("random", String.valueOf(rand.nextInt(Integer.MAX_VALUE)));
        urlParams.put("reqid", AllInvoiceUrl.getRequestId());
        urlParams.put("ticketParam", config.genTicketParam());

        return urlParams;
    }


    /**
     * 导发票iframe的通用socket参数
     */
    private Map<String, String> getInvoicePCPageSocketParams(InvoiceCloudCfgBO config, String timestamp,
                                                             String linkKey, String pageId) {
        // Builds the ws.html parameters. The sign here covers only client id, secret and
        // timestamp, and pageid ties the socket to the caller's view page.
        RequestContext requestContext = RequestContext.get();
        String userId = requestContext.getUserId();
        String taxRegNum = config.getTaxRegnum();
        String client_id = config.getClientId();
        String client_secret = config.getClientSecret();
        Map<String, String> urlParams = new HashMap<>();
        urlParams.put("timestamp", String.valueOf(timestamp));
        urlParams.put("client_id", client_id);
        urlParams.put("tin", taxRegNum);
        String rawSign = client_id + client_secret + timestamp;
        urlParams.put("sign", MD5.md5crypt(rawSign));
        urlParams.put("eid", userId);
        urlParams.put("pageid", pageId);
        urlParams.put("clientType", "pc");
        urlParams.put("linkKey", linkKey);
        // env is "prod" when ErStdConfig.isProduct() returns true and "test" otherwise.
        String env = ErStdConfig.isProduct() ? "prod" : "test";
        urlParams.put("env", env);

        return urlParams;
    }


    /**
     * Joins entries as key=value with "&" and applies no encoding; for example, {a=1, b=2} gives
     * "a=1&b=2" in map iteration order. A null or empty map gives "", which leaves the socket URL
     * ending in "?".
     */
    private String transferMapToUrlParam(Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            return "";
        }

        String urlParam = map.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining("&"));
        return urlParam;
    }

    private String getCtxPath() {
        // The client's full context path is followed directly by "invoicecloud", so that path is
        // expected to end with a separator.
        return RequestContext.get().getClientFullContextPath() + "invoicecloud";
    }


}
