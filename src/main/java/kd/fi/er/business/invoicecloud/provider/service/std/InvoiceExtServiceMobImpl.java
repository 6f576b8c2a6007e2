/*
 * Builds the IframeParam payloads the mobile front end uses to open invoice-cloud pages: importing
 * invoices for a bill, importing from the invoice package, deleting collected invoices, and
 * viewing invoices in H5 or a WeChat mini program. The import flows put shared mini-program keys
 * into a content map, then merge in a signed parameter map from a private helper. That helper also
 * fetches a user key through APIHelper and builds the H5 import URL. Those flows point the iframe
 * at a checkback page carrying the view's pageId. The delete flow reuses the bill import flow and
 * rewrites its URL, while the viewing flows return only a URL.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.ext.param.model.NameAndKey;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.H5ImportInvoiceIframeReqParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.H5ShowAllInvoiceIframeExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.H5ShowInvoiceIframeReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ImportInvoiceFromInvoicePackageReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.WeChatMiniProgramShowInvoiceIframeReqExtParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowInvoiceIframReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceExtServiceMob;
import kd.fi.er.business.invoicecloud.request.bean.CommonUserKeyRequestParam;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.utils.MD5;

import org.apache.commons.lang3.StringUtils;

public class InvoiceExtServiceMobImpl implements InvoiceExtServiceMob {
	
	private static final Log log = LogFactory.getLog(InvoiceExtServiceMobImpl.class);

	/**填写发票*/

	@Override
	public IframeParam getImportInvoiceIframeParam(H5ImportInvoiceIframeReqParam request, InvoiceServiceProxyView viewProxy) throws InvoiceCloudException {
		// Read once and used twice: as the flag sent to the front end, and to decide whether a
		// mini-program path carrying a user key is added.
		Boolean isInvokeMiniProgram = ErStdConfig.isInvokeMiniProgramInImportInvoice();
		String timestamp = String.valueOf(System.currentTimeMillis());
			
		Map<String, Object> m = new HashMap<>();
		
		m.put("invoketype", "invokeMiniProgram");	//小程序
		m.put("invokeMiniProgram", isInvokeMiniProgram);	//小程序
		m.put("userName", ErStdConfig.get("invoicecloud.miniProg.userName"));
		m.put("miniprogramType", ErStdConfig.get("invoicecloud.miniProg.miniprogramType"));
		m.put("openType", "selectInvoice");
		m.put("isProd",ErStdConfig.isProduct());
		// The key is the current millis string followed by a random double, such as a timestamp
		// then 0.4821..., so two opens in the same millisecond still get different socket names.
		String socketName = timestamp+new SecureRandom().nextDouble();	//保证socket通信的key唯一，避免数据串乱
		m.put("name",socketName);
		m.put("pageId", viewProxy.getPageId());
		
		if (isInvokeMiniProgram) {	//开启了互联小程序
			log.info("【发票云】导入发票公司: " + request.getCompanyId() + "  税号:" + request.getTaxRegNum());
			
			// This setting must be present, since replace is called on it directly; the ${userKey}
			// placeholder in it is swapped for the key fetched from APIHelper.
			String path = ErStdConfig.get("invoicecloud.miniProg.path_of_select");
			String userKey = APIHelper.getUserKey(request.getCompanyId(), RequestContext.get().getUserId(), request.getBillId());
			path = path.replace("${userKey}", userKey);
			m.put("path", path);
		}
		
		InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(request.getCompanyId());
		// Merged last, so its keys win over those set above; in particular openType becomes
		// importInvoice instead of selectInvoice.
		Map<String, Object> h5Param = addParamForImportInvoiceInMobH5(request.getBillId(),config);
		
		m.putAll(h5Param);
		
		IframeParam iframeParam = new IframeParam();
		iframeParam.setContent(m);
		String url = ErStdConfig.get("invoicecloud.checkback.html.url");
		// A blank configured URL falls back to the checkback page under the client's context path,
		// and the pageId query is appended in either case.
		if (StringUtils.isBlank(url)) {
			url = RequestContext.get().getClientFullContextPath() + "invoicecloud/checkback.html";
		}
		iframeParam.setUrl(url + "?pageId=" + viewProxy.getPageId());

		log.info("【发票云】前端导入发票, 传递的参数为:" + JSON.toJSONString(iframeParam));
		return iframeParam;
	}
	
	
	@Override
	public IframeParam getImportInvoiceFromInvoicePackageIframeParam(ImportInvoiceFromInvoicePackageReqExtParam request, InvoiceServiceProxyView viewProxy) throws InvoiceCloudException {
		// Same content keys as the bill import, but the config is looked up by the request's org
		// invoice id, and the H5 part comes from the invoice-package helper, which takes no bill
		// id.
		Boolean isInvokeMiniProgram = ErStdConfig.isInvokeMiniProgramInImportInvoice();
		String timestamp = String.valueOf(System.currentTimeMillis());
			
		Map<String, Object> m = new HashMap<>();
		
		m.put("invoketype", "invokeMiniProgram");	//小程序
		m.put("invokeMiniProgram", isInvokeMiniProgram);	//小程序
		m.put("userName", ErStdConfig.get("invoicecloud.miniProg.userName"));
		m.put("miniprogramType", ErStdConfig.get("invoicecloud.miniProg.miniprogramType"));
		m.put("openType", "selectInvoice");
		m.put("isProd",ErStdConfig.isProduct());
		String socketName = timestamp + new SecureRandom().nextDouble();	//保证socket通信的key唯一，避免数据串乱
		m.put("name",socketName);
		m.put("pageId", viewProxy.getPageId());
		
		final Long orgInvoiceId = request.getOrgInvoiceId();
		InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgInvoiceId);
		Map<String, Object> h5Param = addParamForImportInvoiceFromInvoicePackageInMob(config, request.getNameKeys());
		
		m.putAll(h5Param);
		log.info("【发票夹】前端打开票夹, 传递的参数为:" + m);

		IframeParam iframeParam = new IframeParam();
		iframeParam.setContent(m);
		String url = ErStdConfig.get("invoicecloud.checkback.html.url");
		if (StringUtils.isBlank(url)) {
			url = RequestContext.get().getClientFullContextPath() + "invoicecloud/checkback.html";
		}
		iframeParam.setUrl(url + "?pageId=" + viewProxy.getPageId());
		return iframeParam;
	}
			/**
	 * 单据删除后，删除已采集的发票
	 * @param request
	 * @param viewProxy
	 * @return
	 * @throws InvoiceCloudException
	 */
	@Override
	public IframeParam getShowDeleteAttachIframeParam(H5ImportInvoiceIframeReqParam request, InvoiceServiceProxyView viewProxy) throws InvoiceCloudException {
		String bxd = request.getBillId();
		String url = AllInvoiceUrl.getDeleteAttachMOBPageUrl();
		
		// Builds a full import payload first, so the user key, sign and client_id are produced
		// exactly as for an import; only the URL and mini-program fields are then overwritten.
		IframeParam iframeParam = getImportInvoiceIframeParam(request, viewProxy);
		
		Map<String, Object> content = iframeParam.getContent();
		String tmpUrl = (String)content.get("importInvoiceUrlInMobH5");
		
		URI uri = null;
		try {
			uri = new URI(tmpUrl);
		} catch (URISyntaxException e) {
			log.error(e);
		}
		// getRawQuery keeps the percent-encoded form, so the import URL's userKey and other
		// parameters are copied byte for byte; if parsing failed, the literal text empty is
		// appended instead.
		String queryString = uri != null ? uri.getRawQuery(): "empty";	//queryString不经过url解码，确保参数不被篡改
		
		// client_id comes from the merged content map, and bxd_key is the request's bill id.
		url = url + "&" + queryString + "&client_id=" + content.get("client_id") + "&bxd_key=" + bxd;
		
		content.put("importInvoiceUrlInMobH5", url);
		// Clearing the flag and the path means the returned content never carries the mini-program
		// path, even when the setting enabled it during the import build.
		content.put("invokeMiniProgram", false);
		content.put("path", "");
		return iframeParam;
	}
	
	/**查看发票*/
	@Override
	public IframeParam getH5ShowInvoiceIframeParam(H5ShowInvoiceIframeReqExtParam request, InvoiceServiceProxyView viewProxy) throws InvoiceCloudException {
		// The serial numbers are exchanged through APIHelper for an event code, which is the only
		// query parameter of the H5 list URL.
		String eventCode = APIHelper.getEventCode(request.getOrgId(), request.getSerialNos(), Collections.emptyList());
		String url = ErStdConfig.getShowInvoiceListInMobH5Url() + "?event_code={event_code}";
		url = url.replace("{event_code}", eventCode);

		IframeParam iframeParam = new IframeParam();
		iframeParam.setUrl(url);
		return iframeParam;
	}
	
	@Override
	public IframeParam getH5ShowAllInvoiceIframeParam(H5ShowAllInvoiceIframeExtParam request, InvoiceServiceProxyView viewProxy) throws InvoiceCloudException {
		String url = ErStdConfig.getShowAllInvoiceListInMobH4Url();
		String bxd = request.getBillId();

		// The org id is preferred; the tax registration number is used only when the org id is
		// null.
		InvoiceCloudCfgBO config = request.getOrgId() != null ? KingdeeInvoiceCloudConfig.getConfig(request.getOrgId()) : KingdeeInvoiceCloudConfig.getConfig(request.getTaxRegNum());
		final String clientId = config.getClientId();
		final String clientSecret = config.getClientSecret();

		final String timestamp = String.valueOf(System.currentTimeMillis());
		// The sign is the MD5 of client id, secret and timestamp concatenated, and the same
		// timestamp is sent in the query, so both must come from this one variable.
		final String sign = MD5.md5crypt(clientId + clientSecret + timestamp);

		Map<String, String> paraMap = Maps.newHashMap();
		paraMap.put("timestamp", timestamp);
		paraMap.put("client_id", clientId);
		paraMap.put("sign", sign);
		paraMap.put("bxd_key", bxd);	//报销单id
		paraMap.put("ticketParam", config.genTicketParam());

		// Entries are joined in HashMap iteration order, not insertion order, and the values are
		// not URL encoded, giving for example timestamp=...&client_id=...&sign=....
		final String urlParam = paraMap.entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue()).collect(Collectors.joining("&"));
		url = url + "?" + urlParam;

		IframeParam iframeParam = new IframeParam();
		iframeParam.setUrl(url);
		return iframeParam;
	}

	@Override
	public IframeParam getWeChatMiniProgramShowInvoiceIframeParam(WeChatMiniProgramShowInvoiceIframeReqExtParam request, InvoiceServiceProxyView viewProxy) throws InvoiceCloudException {
		Map<String, Object> m = new HashMap<>();
		m.put("invoketype", "invokeMiniProgram");	//小程序
		m.put("userName", ErStdConfig.get("invoicecloud.miniProg.userName"));
		m.put("miniprogramType", ErStdConfig.get("invoicecloud.miniProg.miniprogramType"));
		m.put("openType", "viewInvoice");

		String path = ErStdConfig.get("invoicecloud.miniProg.path_of_view");
		InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(request.getOrgId());
		String client_id = config.getClientId();
		String ticketParam = config.genTicketParam();


		// Serial numbers are comma-joined, so [S1, S2] yields serialno=S1,S2 after the configured
		// view path.
		path = String.format("%s&serialno=%s&client_id=%s&ticketParam=%s", path, StringUtils.join(request.getSerialNos(), ","), client_id, ticketParam);
		m.put("path", path);
		m.put("pageId", viewProxy.getPageId());
		IframeParam iframeParam = new IframeParam();
		iframeParam.setContent(m);
		String url = ErStdConfig.get("invoicecloud.checkback.html.url");
		if (StringUtils.isBlank(url)) {
			url = RequestContext.get().getClientFullContextPath() + "invoicecloud/checkback.html";
		}
		iframeParam.setUrl(url + "?pageId=" + viewProxy.getPageId());
		return iframeParam;
	}

	/**
	 * Builds the signed H5 import parameters for one bill: it creates a per-call linkKey, requests
	 * a common user key from APIHelper with the bill's data, and assembles the import URL whose
	 * query carries that key.
	 */
	private Map<String, Object> addParamForImportInvoiceInMobH5(String billId, InvoiceCloudCfgBO config) throws InvoiceCloudException {		
		Map<String, Object> m = Maps.newHashMap();
		m.put("env", ErStdConfig.isProduct() ? "prod" : "test");	//用来区分环境
		m.put("tin",config.getTaxRegnum());
		
		String uid = RequestContext.get().getUserId();
		m.put("edi", uid);
		
		String clientId =  config.getClientId();
        String clientSecret = config.getClientSecret();

        String timeStamp = String.valueOf(System.currentTimeMillis());
		// Sign and timestamp come from one value and are placed both in the map and in the
		// user-key request, keeping the two consistent.
		String sign = MD5.md5crypt(clientId + clientSecret + timeStamp);
		
        m.put("client_id", clientId);
        m.put("sign", sign);
		m.put("timestamp", timeStamp);
		// A UUID with its dashes removed, 32 hex characters, sent both to the front end and as the
		// request's random key.
		String linkKey = UUID.randomUUID().toString().replace("-", "");
		m.put("linkKey", linkKey);
        m.put("app", ErStdConfig.getApp());
		m.put("openType", "importInvoice");
	        

		//手机端请求即时消息服务所需的用户key参数
        CommonUserKeyRequestParam userKeyRequestParam = new CommonUserKeyRequestParam();
        userKeyRequestParam.setTimestamp(timeStamp);
        userKeyRequestParam.setClient_id(clientId);
        userKeyRequestParam.setTin(config.getTaxRegnum());
        userKeyRequestParam.setGhf_mc(config.getFirmname());
        userKeyRequestParam.setEid(uid);
        
        userKeyRequestParam.setSign(sign);
        userKeyRequestParam.setBillNumber(billId);
        userKeyRequestParam.setBxd_key(billId);
        userKeyRequestParam.setRandom(linkKey);	//即时消息推送服务的key
        userKeyRequestParam.setTicketParam(config.genTicketParam());
        // billId must have at least 8 characters, or substring throws
        // StringIndexOutOfBoundsException; its first 8 characters become the bill type.
        userKeyRequestParam.setBillType(billId.substring(0, 8));	//前8位期初表示单据类型
        
        
        String commonUserKey = APIHelper.getCommonUserKey(userKeyRequestParam);

		// 以下参数手动拼到H5地址后面
		String urlParam;
		{
			// Expected size 3 is only a sizing hint; five entries are added, and the map grows as
			// needed.
			Map<String, String> urlParamMap = Maps.newHashMapWithExpectedSize(3);
			final String app = ErStdConfig.getApp().trim();
			urlParamMap.put("userKey", commonUserKey);
			urlParamMap.put("app", app);
			// model is yes only when the trimmed app value equals dingding, and no for any other
			// app.
			urlParamMap.put("model", StringUtils.equals(app, "dingding") ? "yes" : "no");	//钉钉独有的属性，但不能只针对钉钉开
			urlParamMap.put("dockingMode", ErStdConfig.getDockingMode());
			urlParamMap.put("wechatCard", ErStdConfig.includeWechatCardInInvoicePackage());	//是否包含微信卡包
			urlParam = urlParamMap.entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue()).collect(Collectors.joining("&"));
		}
		// This value is what getShowDeleteAttachIframeParam later parses to take its raw query.
		m.put("importInvoiceUrlInMobH5", ErStdConfig.getImportInvoiceUrlInMobH5() + "?" + urlParam);
        
		return m; 
	}
	
	/**
	 * Mirrors the bill import helper but with no real bill: the user-key request gets a generated
	 * bill number and id and the fixed type quickReim, and the optional bill list is added to the
	 * URL.
	 */
	private Map<String, Object> addParamForImportInvoiceFromInvoicePackageInMob(InvoiceCloudCfgBO config, List<NameAndKey> billNameAndKeys) throws InvoiceCloudException {		
		Map<String, Object> m = Maps.newHashMap();
		m.put("env", ErStdConfig.isProduct() ? "prod" : "test");	//用来区分环境
		m.put("tin",config.getTaxRegnum());
		
		String uid = RequestContext.get().getUserId();
		m.put("edi", uid);
		
		String clientId =  config.getClientId();
        String clientSecret = config.getClientSecret();

        String timeStamp = String.valueOf(System.currentTimeMillis());
		String sign = MD5.md5crypt(clientId + clientSecret + timeStamp);
		
        m.put("client_id", clientId);
        m.put("sign", sign);
		m.put("timestamp", timeStamp);
		String linkKey = UUID.randomUUID().toString().replace("-", "");
		m.put("linkKey", linkKey);
        m.put("app", ErStdConfig.getApp());
		m.put("openType", "importInvoice");
	        

		//手机端请求即时消息服务所需的用户key参数
        CommonUserKeyRequestParam userKeyRequestParam = new CommonUserKeyRequestParam();
        userKeyRequestParam.setTimestamp(timeStamp);
        userKeyRequestParam.setClient_id(clientId);
        userKeyRequestParam.setTin(config.getTaxRegnum());
        userKeyRequestParam.setGhf_mc(config.getFirmname());
        userKeyRequestParam.setEid(uid);
        
        userKeyRequestParam.setSign(sign);
        // Each call yields new values: the number is QR- plus a random UUID, and the id uses the
        // same timestamp as the sign.
        String billno = "QR-" + UUID.randomUUID();
		String billId = "QucikReimId-" + timeStamp;
		// 特殊的，表示为快速票夹来的发票
        userKeyRequestParam.setBillNumber(billno);	//票夹导入单号不固定，因为票夹直接导入
        userKeyRequestParam.setBxd_key(billId);	//票夹导入id不固定，因为票夹直接导入
        userKeyRequestParam.setRandom(linkKey);	//即时消息推送服务的key
        userKeyRequestParam.setTicketParam(config.genTicketParam());
        userKeyRequestParam.setBillType("quickReim");	//固定值
        
        
        String commonUserKey = APIHelper.getCommonUserKey(userKeyRequestParam);

		// 以下参数手动拼到H5地址后面
		String urlParam;
		{
			Map<String, String> urlParamMap = Maps.newHashMapWithExpectedSize(3);
			final String app = ErStdConfig.getApp().trim();
			urlParamMap.put("userKey", commonUserKey);
			urlParamMap.put("app", app);
			urlParamMap.put("wechatCard", ErStdConfig.includeWechatCardInInvoicePackage());	//是否包含微信卡包
			// A null or empty list leaves billList out of the query entirely.
			if (billNameAndKeys != null && !billNameAndKeys.isEmpty()) {
				try {
					// Each pair becomes key=name, joined by semicolons, and the whole string is
					// URL-encoded once; for example (k1,A),(k2,B) gives k1=A;k2=B and then
					// k1%3DA%3Bk2%3DB.
					String billListParam = billNameAndKeys.stream().map(nameAndKey -> nameAndKey.getKey() + "=" + nameAndKey.getName()).collect(Collectors.joining(";"));
					urlParamMap.put("billList", URLEncoder.encode(billListParam, "utf-8"));
				} catch (UnsupportedEncodingException e) {
					// UTF-8 is a charset every JVM must support, so this wrap into an unchecked
					// exception is not expected to run.
					throw new RuntimeException(e);
				}
			}
			urlParam = urlParamMap.entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue()).collect(Collectors.joining("&"));
		}
		m.put("importInvoiceUrlInMobH5", ErStdConfig.getImportInvoiceFromInvoicePackage() + "?" + urlParam);
        
		return m; 
	}

	@Override
	public IframeParam getH5ShowInvoiceIframeParam(H5ShowInvoiceIframReqParam request, InvoiceServiceProxyView viewProxy) throws InvoiceCloudException {
		String eventCode = APIHelper.getEventCode(request.getOrgId(), request.getSerialNos(), Collections.emptyList());
		String url = ErStdConfig.getShowInvoiceListInMobH5Url() + "?event_code={event_code}";
		url = url.replace("{event_code}", eventCode);

		IframeParam iframeParam = new IframeParam();
		iframeParam.setUrl(url);
		return iframeParam;
	}
}
