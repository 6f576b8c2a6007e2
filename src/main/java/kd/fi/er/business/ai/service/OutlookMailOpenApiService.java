/*
 * Reads an Outlook mailbox through the Microsoft Graph REST API, using OAuth2 device-code tokens.
 * It uploads mail attachments and files fetched from URLs to the attachment file service, and
 * sends uploaded attachments to batch invoice recognition. requestDeviceCode returns a device_code
 * that the caller passes to pollForToken. pollForToken, and later refreshToken, store the access
 * and refresh tokens in the outlook_oauth cache region. Each mail method then gets its token
 * through getOutlookConfig, which checks the cache first and the er_stdconfig values second. Graph
 * reads go through doGraphGet, which throws on any non-200 reply, while markAsRead only logs
 * failures; each request builds and closes its own HttpClient, except the batch URL upload, which
 * shares one client across all URLs.
 */
package kd.fi.er.business.ai.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileNameUtils;
import kd.fi.er.business.ai.service.dto.BillInvoiceModel;
import kd.fi.er.business.ai.service.dto.InvoiceFileModel;
import kd.fi.er.business.ai.service.dto.InvoiceRecognizeResponse;
import kd.fi.er.business.ai.service.dto.OutlookFileUploadModel;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Outlook邮箱服务（微软Graph API版）
 *
 * <p>通过 OAuth2 设备码流程获取 access_token，再调用 Microsoft Graph REST API 读取邮件、上传附件并识别发票</p>
 *
 * <p>认证流程：</p>
 * <ol>
 *   <li>requestDeviceCode 获取 user_code + device_code</li>
 *   <li>用户在 verification_uri 页面输入 user_code 完成授权</li>
 *   <li>pollForToken 轮询换取 access_token + refresh_token 并存入缓存</li>
 *   <li>refreshToken 用 refresh_token 刷新 access_token</li>
 * </ol>
 *
 * <p>配置项（er_stdconfig 表）：</p>
 * <pre>
 * outlook.email          — 邮箱地址
 * outlook.access_token   — 访问令牌（缓存中没有时使用）
 * outlook.refresh_token  — 刷新令牌（缓存中没有时使用）
 * Graph API 基础地址
 * </pre>
 */
public class OutlookMailOpenApiService {

	private static final Log logger = LogFactory.getLog(OutlookMailOpenApiService.class);

	/**
	 * Apache HttpClient reads these as milliseconds: 10 s to connect and 30 s between data
	 * packets, applied to every request built in this class.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int SOCKET_TIMEOUT = 30000;

	// 缓存 key
	private static final String CACHE_REGION = "outlook_oauth";
	/**
	 * Keys inside CACHE_REGION: pollForToken and refreshToken write both keys, getOutlookConfig
	 * reads the access token and refreshToken reads the refresh token.
	 */
	private static final String CACHE_KEY_ACCESS_TOKEN = "access_token";
	private static final String CACHE_KEY_REFRESH_TOKEN = "refresh_token";
	/**
	 * Expiry passed to ErCacheUtils.put for the access token only; refresh tokens are stored with
	 * 86400 instead.
	 */
	private static final int TOKEN_CACHE_TTL = 3000;

	// OAuth2 设备码相关常量
	private static final String OAUTH_CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String OAUTH_TENANT = "consumers";
	/**
	 * Space-separated scope list; urlEncode turns each space into '+', which form decoding reads
	 * back as a space.
	 */
	private static final String OAUTH_SCOPE = "https://outlook.office.com/IMAP.AccessAsUser.All offline_access https://graph.microsoft.com/Mail.ReadWrite https://graph.microsoft.com/Mail.Send";
	/**
	 * Shared by pollForToken (device_code grant) and refreshToken (refresh_token grant); only
	 * requestDeviceCode uses the devicecode endpoint.
	 */
	private static final String OAUTH_TOKEN_URL = "https://login.microsoftonline.com/consumers/oauth2/v2.0/token";
	private static final String OAUTH_DEVICE_CODE_URL = "https://login.microsoftonline.com/consumers/oauth2/v2.0/devicecode";

	/**
	 * 读取配置并返回 { email, accessToken }
	 */
	private static String[] getOutlookConfig() {
		// The mailbox address must be configured even though the Graph URLs built here use only
		// the token; a blank value fails before any token lookup.
		String email = ErStdConfig.getOutlookEmail();
		if (StringUtils.isBlank(email)) {
			throw new IllegalArgumentException("outlook.email not configured in er_stdconfig");
		}

		// 优先从缓存获取 token，缓存没有再从配置读
		String accessToken = ErCacheUtils.get(CACHE_REGION, CACHE_KEY_ACCESS_TOKEN, String.class);
		// A token cached by pollForToken or refreshToken wins over the one configured in
		// er_stdconfig.
		if (StringUtils.isBlank(accessToken)) {
			accessToken = ErStdConfig.getOutlookAccessToken();
		}
		// Neither source has a token, so the caller is told to run the device-code auth first.
		if (StringUtils.isBlank(accessToken)) {
			throw new IllegalArgumentException(
				"Outlook access_token not found, call /outlook/auth first or configure outlook.access_token in er_stdconfig");
		}
		// Fixed order {email, accessToken}; callers read index 1 for the token.
		return new String[]{email, accessToken};
	}

	/**
	 * Prefix for every Graph URL here, joined directly with paths such as
	 * /mailFolders/inbox/messages and /messages/{id}.
	 */
	private static String getGraphBase() {
		return ErStdConfig.getOutlookGraphBase();
	}

	// ==================== OAuth2 认证 ====================

	/**
	 * 发起设备码流程：获取 user_code + device_code
	 * <p>返回 { user_code, verification_uri, device_code, interval, expires_in, message }</p>
	 */
	public Map<String, Object> requestDeviceCode() {
		// Form-encoded body for the device-code request; only client_id and scope are required at
		// this step.
		String formBody = "client_id=" + urlEncode(OAUTH_CLIENT_ID)
			+ "&scope=" + urlEncode(OAUTH_SCOPE);

		// doOAuthPost returns the parsed body whatever the HTTP status, so an error reply yields
		// null strings and, through fastjson getIntValue, 0 for interval and expires_in.
		JSONObject resp = doOAuthPost(OAUTH_DEVICE_CODE_URL, formBody);

		Map<String, Object> result = new HashMap<>();
		result.put("user_code", resp.getString("user_code"));
		result.put("verification_uri", resp.getString("verification_uri"));
		result.put("device_code", resp.getString("device_code"));
		result.put("interval", resp.getIntValue("interval"));
		result.put("expires_in", resp.getIntValue("expires_in"));
		result.put("message", resp.getString("message"));
		return result;
	}

	/**
	 * 用 device_code 轮询换取 access_token（阻塞轮询，直到用户完成授权）
	 * <p>每轮间隔 interval 秒，最多循环 60 次（防止无限轮询）</p>
	 */
	public Map<String, Object> pollForToken(String deviceCode, int interval) {
		// A zero or negative interval, such as a 0 from a failed requestDeviceCode, falls back to
		// 5 seconds.
		if (interval <= 0) {
			interval = 5;
		}
		// Built once and resent unchanged on every attempt; only the wait between attempts
		// changes.
		String formBody = "client_id=" + urlEncode(OAUTH_CLIENT_ID)
			+ "&grant_type=" + urlEncode("urn:ietf:params:oauth:grant-type:device_code")
			+ "&device_code=" + urlEncode(deviceCode);

		// Caps the polling. With interval 5 and no slow_down replies, the loop sleeps at most 60 ×
		// 5 = 300 s before giving up.
		int maxAttempts = 60;
		for (int i = 0; i < maxAttempts; i++) {
			try {
				// The sleep comes before the first request, so the first poll already waits one
				// full interval after the user is shown the code.
				Thread.sleep(interval * 1000L);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so code further up the call stack can still see the
				// interruption after the RuntimeException.
				Thread.currentThread().interrupt();
				throw new RuntimeException("Polling interrupted", e);
			}

			JSONObject resp = doOAuthPost(OAUTH_TOKEN_URL, formBody);

			// Success is detected only by the presence of access_token; any reply without it is
			// treated as an error code.
			if (resp.containsKey("access_token")) {
				String accessToken = resp.getString("access_token");
				String refreshToken = resp.getString("refresh_token");
				int expiresIn = resp.getIntValue("expires_in");

				// 存入缓存
				ErCacheUtils.put(CACHE_REGION, CACHE_KEY_ACCESS_TOKEN, accessToken, TOKEN_CACHE_TTL);
				// When the reply has no refresh_token, the previously cached one is left in place
				// rather than cleared.
				if (StringUtils.isNotBlank(refreshToken)) {
					ErCacheUtils.put(CACHE_REGION, CACHE_KEY_REFRESH_TOKEN, refreshToken, 86400);
				}

				// Integer division: expires_in 3599 is logged and reported as 59 min.
				logger.info("Outlook OAuth2 auth success, token expires in {} min", expiresIn / 60);
				Map<String, Object> result = new HashMap<>();
				result.put("success", true);
				result.put("expires_in", expiresIn);
				result.put("message", "Auth success, expires in " + (expiresIn / 60) + " min");
				return result;
			}

			// authorization_pending and slow_down keep polling; every other error code, or a
			// missing one, ends the loop at once.
			String error = resp.getString("error");
			if ("authorization_pending".equals(error)) {
				continue; // 用户还没确认，继续轮询
			} else if ("slow_down".equals(error)) {
				// Each slow_down adds 5 s for all remaining attempts, e.g. 5 → 10 → 15 after two
				// such replies.
				interval += 5; // 服务器要求降速
				continue;
			} else {
				// expired_token, access_denied 等错误
				throw new RuntimeException("OAuth2 device code auth failed: " + error + " - " + resp.getString("error_description"));
			}
		}

		// Reached only after all 60 attempts returned authorization_pending or slow_down.
		throw new RuntimeException("OAuth2 device code auth timeout");
	}

	/**
	 * 用 refresh_token 刷新 access_token
	 */
	public Map<String, Object> refreshToken() {
		// Same lookup order as the access token: cache first, then er_stdconfig.
		String refreshToken = ErCacheUtils.get(CACHE_REGION, CACHE_KEY_REFRESH_TOKEN, String.class);
		if (StringUtils.isBlank(refreshToken)) {
			refreshToken = ErStdConfig.getOutlookRefreshToken();
		}
		if (StringUtils.isBlank(refreshToken)) {
			throw new IllegalArgumentException("refresh_token not found, complete OAuth auth first or configure outlook.refresh_token");
		}

		// The grant_type literal needs no encoding; the token and scope do, because they can
		// contain reserved characters.
		String formBody = "client_id=" + urlEncode(OAUTH_CLIENT_ID)
			+ "&grant_type=refresh_token"
			+ "&refresh_token=" + urlEncode(refreshToken)
			+ "&scope=" + urlEncode(OAUTH_SCOPE);

		JSONObject resp = doOAuthPost(OAUTH_TOKEN_URL, formBody);

		// On failure the whole response body goes into the exception, so the OAuth error code and
		// description reach the caller.
		if (resp.containsKey("access_token")) {
			String newAccessToken = resp.getString("access_token");
			String newRefreshToken = resp.getString("refresh_token");
			int expiresIn = resp.getIntValue("expires_in");

			ErCacheUtils.put(CACHE_REGION, CACHE_KEY_ACCESS_TOKEN, newAccessToken, TOKEN_CACHE_TTL);
			// As in pollForToken, the old refresh token stays cached when the server does not
			// rotate it.
			if (StringUtils.isNotBlank(newRefreshToken)) {
				ErCacheUtils.put(CACHE_REGION, CACHE_KEY_REFRESH_TOKEN, newRefreshToken, 86400);
			}

			logger.info("Outlook access_token refreshed, expires in {} min", expiresIn / 60);
			Map<String, Object> result = new HashMap<>();
			result.put("success", true);
			result.put("expires_in", expiresIn);
			result.put("message", "Token refreshed, expires in " + (expiresIn / 60) + " min");
			return result;
		}

		throw new RuntimeException("Refresh token failed: " + resp.toJSONString());
	}

	// ==================== 邮件 API（Graph API） ====================

	/**
	 * 搜索邮箱（主题关键词匹配未读邮件，只返回邮件头信息）
	 *
	 * @param keyword   邮件主题关键词（用于过滤，如 "Invoice"）
	 * @param scanCount 最多返回多少封邮件
	 * @return 匹配的邮件列表（id, subject, receivedDateTime, from）
	 */
	public List<Map<String, Object>> searchMails(String keyword, int scanCount) {
		// Throws before any HTTP call when no token is available.
		String[] config = getOutlookConfig();
		String accessToken = config[1];
		// A zero or negative count falls back to 10 messages.
		if (scanCount <= 0) {
			scanCount = 10;
		}

		// The OData filter keeps only unread inbox messages whose subject contains the keyword,
		// newest first. The spaces in the fixed filter text become %20 in doGraphGet.
		String graphBase = getGraphBase();
		// Graph API: 只查未读 + 主题包含关键词
		String url = graphBase + "/mailFolders/inbox/messages"
			+ "?$filter=isRead eq false and contains(subject,'" + encodeParam(keyword) + "')"
			+ "&$top=" + scanCount
			+ "&$select=subject,receivedDateTime,from,isRead"
			+ "&$orderby=receivedDateTime desc";

		// A non-200 Graph reply throws here, so no partial list is returned.
		JSONObject resp = doGraphGet(url, accessToken);
		// A missing value array yields an empty list rather than an error.
		JSONArray values = resp.getJSONArray("value");

		List<Map<String, Object>> result = new ArrayList<>();
		if (values != null) {
			for (int i = 0; i < values.size(); i++) {
				JSONObject mail = values.getJSONObject(i);
				Map<String, Object> item = new HashMap<>();
				item.put("id", mail.getString("id"));
				item.put("subject", mail.getString("subject"));
				item.put("receivedDateTime", mail.getString("receivedDateTime"));
				// The sender address, or "" when the message has no from.emailAddress.
				item.put("from", extractFrom(mail));
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * 读取最近邮件（只读邮件头信息和是否有附件，不返回邮件正文）
	 *
	 * @param count 返回最近多少封邮件
	 * @return 邮件列表（id, subject, receivedDateTime, from, isRead, hasAttachments）
	 */
	public List<Map<String, Object>> readMails(int count) {
		// Same token and count handling as searchMails.
		String[] config = getOutlookConfig();
		String accessToken = config[1];
		if (count <= 0) {
			count = 10;
		}

		// No $filter here, so read and unread messages alike are returned.
		String graphBase = getGraphBase();
		String url = graphBase + "/mailFolders/inbox/messages"
			+ "?$top=" + count
			+ "&$select=subject,receivedDateTime,from,isRead,hasAttachments"
			+ "&$orderby=receivedDateTime desc";

		JSONObject resp = doGraphGet(url, accessToken);
		JSONArray values = resp.getJSONArray("value");

		List<Map<String, Object>> result = new ArrayList<>();
		if (values != null) {
			for (int i = 0; i < values.size(); i++) {
				JSONObject mail = values.getJSONObject(i);
				Map<String, Object> item = new HashMap<>();
				item.put("id", mail.getString("id"));
				item.put("subject", mail.getString("subject"));
				item.put("receivedDateTime", mail.getString("receivedDateTime"));
				item.put("from", extractFrom(mail));
				// fastjson getBoolean returns null when the field is absent, so callers may see
				// null rather than false.
				item.put("isRead", mail.getBoolean("isRead"));
				item.put("hasAttachments", mail.getBoolean("hasAttachments"));
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * 读取邮件内容（主题 + 正文提取文本和链接）
	 * <p>与 searchMails 的区别：此接口不带 isRead 过滤条件，同时返回邮件正文信息</p>
	 *
	 * @param subjectKeyword 主题关键词
	 * @param scanCount      最多返回多少封邮件
	 * @return 匹配的邮件及其正文内容
	 */
	public List<Map<String, Object>> readMailContent(String subjectKeyword, int scanCount) {
		// Token lookup and default count of 10 match searchMails.
		String[] config = getOutlookConfig();
		String accessToken = config[1];
		if (scanCount <= 0) {
			scanCount = 10;
		}

		// Only the subject filter is applied; body is selected so its HTML content can be reduced
		// to text and links below.
		String graphBase = getGraphBase();
		// 不过滤 isRead
		String url = graphBase + "/mailFolders/inbox/messages"
			+ "?$filter=contains(subject,'" + encodeParam(subjectKeyword) + "')"
			+ "&$top=" + scanCount
			+ "&$select=subject,receivedDateTime,body"
			+ "&$orderby=receivedDateTime desc";

		JSONObject resp = doGraphGet(url, accessToken);
		JSONArray values = resp.getJSONArray("value");

		List<Map<String, Object>> result = new ArrayList<>();
		if (values != null) {
			for (int i = 0; i < values.size(); i++) {
				JSONObject mail = values.getJSONObject(i);
				Map<String, Object> item = new HashMap<>();
				item.put("id", mail.getString("id"));
				item.put("subject", mail.getString("subject"));
				item.put("receivedDateTime", mail.getString("receivedDateTime"));

				// The mail is still added when body is absent, just without a bodyPreview key.
				JSONObject body = mail.getJSONObject("body");
				if (body != null) {
					item.put("bodyPreview", extractTextAndLinks(body.getString("content")));
				}
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * 搜索邮箱 + 附件识别 + 标记已读
	 *
	 * <p>完整流程：</p>
	 * <ol>
	 *   <li>按主题关键词搜索未读邮件</li>
	 *   <li>对每封邮件的附件：上传到文件服务</li>
	 *   <li>将上传成功的附件文件列表调用批量识别服务</li>
	 *   <li>标记所有搜索到的邮件为已读</li>
	 * </ol>
	 *
	 * @param keyword          邮件主题关键词
	 * @param scanCount        最多处理多少封邮件
	 * @param costCompanyId    费用归属公司ID
	 * @param companyId        报销公司ID
	 * @param costDeptId       费用承担部门ID
	 * @param deptId           报销部门ID
	 * @param applierId        员工ID
	 */
	public List<Map<String, Object>> collectAndRecognizeInvoices(String keyword, int scanCount,
			Long costCompanyId, Long companyId, Long costDeptId, Long deptId, Long applierId) {

		// Token lookup happens before any Graph call; the same token is reused for the search,
		// attachment fetch and mark-as-read of every message.
		String[] config = getOutlookConfig();
		String accessToken = config[1];
		if (scanCount <= 0) {
			scanCount = 10;
		}

		// Same unread and subject filter as searchMails, plus body and hasAttachments, which
		// decide below whether attachments or body links are reported.
		String graphBase = getGraphBase();
		// 1. 搜索未读邮件
		String url = graphBase + "/mailFolders/inbox/messages"
			+ "?$filter=isRead eq false and contains(subject,'" + encodeParam(keyword) + "')"
			+ "&$top=" + scanCount
			+ "&$select=subject,receivedDateTime,body,hasAttachments"
			+ "&$orderby=receivedDateTime desc";

		JSONObject resp = doGraphGet(url, accessToken);
		JSONArray values = resp.getJSONArray("value");

		// An empty result returns early without creating the file or invoice services.
		if (values == null || values.isEmpty()) {
			return new ArrayList<>();
		}

		List<Map<String, Object>> result = new ArrayList<>(values.size());

		// 准备文件上传服务和发票识别服务（处理所有邮件共享）
		FileService fileService = FileServiceFactory.getAttachmentFileService();
		// One service instance is reused for the batch recognition of every message in this run.
		InvoiceOpenApiService invoiceService = new InvoiceOpenApiService();

		for (int i = 0; i < values.size(); i++) {
			JSONObject mail = values.getJSONObject(i);
			String mailId = mail.getString("id");

			Map<String, Object> mailResult = new HashMap<>();
			mailResult.put("id", mailId);
			mailResult.put("subject", mail.getString("subject"));
			mailResult.put("receivedDateTime", mail.getString("receivedDateTime"));

			// 2. 上传附件 + 批量识别
			List<Map<String, Object>> fileResults = new ArrayList<>();

			// Boolean.TRUE.equals treats a missing hasAttachments as false, avoiding an unboxing
			// NullPointerException.
			if (Boolean.TRUE.equals(mail.getBoolean("hasAttachments"))) {
				Map<String, Object> attachResult = uploadAndRecognizeAttachments(
					mailId, accessToken, fileService, invoiceService,
					costCompanyId, companyId, costDeptId, deptId, applierId
				);
				// 从返回结果中提取文件列表
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> fileList = (List<Map<String, Object>>) attachResult.get("files");
				// The files list holds an entry for each file attachment, whether its upload
				// succeeded or failed.
				if (fileList != null) {
					fileResults.addAll(fileList);
				}
				// 附带识别结果
				if (attachResult.containsKey("recognizeResult")) {
					// At most one of recognizeResult and recognizeError is set per message, and
					// neither when no upload succeeded.
					mailResult.put("recognizeResult", attachResult.get("recognizeResult"));
				}
				if (attachResult.containsKey("recognizeError")) {
					mailResult.put("recognizeError", attachResult.get("recognizeError"));
				}
			}

			// 如果没有附件，附带正文中的文本和链接
			if (fileResults.isEmpty()) {
				// Body links are added when the message has no attachments, or when every
				// attachment was a non-file type skipped by the helper; a failed upload still
				// counts as a file.
				JSONObject body = mail.getJSONObject("body");
				if (body != null) {
					mailResult.put("bodyLinks", extractTextAndLinks(body.getString("content")));
				}
			}

			// attachmentCount counts file attachments, including failed uploads, not only
			// successful ones.
			mailResult.put("files", fileResults);
			mailResult.put("attachmentCount", fileResults.size());

			// 3. 标记已读
			markAsRead(mailId, accessToken);

			// Each message is marked read after its processing. An exception from the attachment
			// listing in the helper propagates out of this loop, so that message and later ones
			// stay unread.
			result.add(mailResult);
		}

		return result;
	}

	/**
	 * 上传邮件附件（单封邮件）到文件服务，并对上传成功的文件批量调用识别
	 * <p>返回结果中含文件列表（files）及批量识别结果（recognizeResult）或识别错误（recognizeError）</p>
	 *
	 * @param messageId      邮件ID
	 * @param accessToken    访问令牌
	 * @param fileService    文件服务
	 * @param invoiceService 发票识别服务
	 * @param costCompanyId  费用归属公司ID
	 * @param companyId      报销公司ID
	 * @param costDeptId     费用承担部门ID
	 * @param deptId         报销部门ID
	 * @param applierId      员工ID
	 * @return 文件信息列表（含识别结果）
	 */
	private Map<String, Object> uploadAndRecognizeAttachments(String messageId, String accessToken,
			FileService fileService, InvoiceOpenApiService invoiceService,
			Long costCompanyId, Long companyId, Long costDeptId, Long deptId, Long applierId) {

		// Result keys: files, always present, and recognizeResult or recognizeError when
		// recognition ran.
		Map<String, Object> result = new HashMap<>();
		List<Map<String, Object>> attachments = new ArrayList<>();
		List<InvoiceFileModel> fileModels = new ArrayList<>();

		// 1. 获取附件列表（含 base64 contentBytes）
		String url = getGraphBase() + "/messages/" + messageId + "/attachments?$select=name,contentType,size,contentBytes";
		// Selecting contentBytes returns each file's data inline as base64, so no separate
		// download request per attachment is needed.
		JSONObject resp = doGraphGet(url, accessToken);
		JSONArray values = resp.getJSONArray("value");
		// No value array means no attachments are reported; recognition is not attempted.
		if (values == null) {
			result.put("files", attachments);
			return result;
		}

		for (int i = 0; i < values.size(); i++) {
			JSONObject att = values.getJSONObject(i);

			// 只处理文件附件
			if (!"#microsoft.graph.fileAttachment".equals(att.getString("@odata.type"))) {
				// Only file attachments carry contentBytes; other attachment types are left out of
				// the files list entirely.
				continue;
			}

			String fileName = att.getString("name");
			Map<String, Object> fileInfo = new HashMap<>();
			fileInfo.put("fileName", fileName);
			fileInfo.put("contentType", att.getString("contentType"));
			// getInteger yields null when size is absent.
			fileInfo.put("size", att.getInteger("size"));

			// A decode or upload error affects only this attachment: it is recorded with
			// uploadStatus false and the loop continues.
			try {
				// 2. 解码 base64 → 上传到文件服务
				// 用 FileNameUtils.getAttachmentFileName 生成存储路径
				byte[] fileData = Base64.getDecoder().decode(att.getString("contentBytes"));
				// Tenant and account from the current request context go into the storage path. A
				// dash-free random UUID (32 hex characters) keeps two uploads with the same file
				// name from colliding.
				RequestContext ctx = RequestContext.get();
				String fileUid = UUID.randomUUID().toString().replace("-", "");
				String attachmentFileName = FileNameUtils.getAttachmentFileName(
					ctx.getTenantId(), ctx.getAccountId(), fileUid, fileName);
				FileItem fileItem = new FileItem(fileName, attachmentFileName,
					new ByteArrayInputStream(fileData));
				// The returned URL is both reported to the caller and passed to recognition.
				String fileUrl = fileService.upload(fileItem);

				fileInfo.put("fileUrl", fileUrl);
				fileInfo.put("uploadStatus", true);

				logger.info("Outlook attachment uploaded: fileName={}, url={}", fileName, fileUrl);

				// 收集 InvoiceFileModel 供批量识别
				InvoiceFileModel model = new InvoiceFileModel();
				model.setFileName(fileName);
				model.setFileUrl(fileUrl);
				// Only successfully uploaded files reach fileModels, so recognition never sees a
				// failed upload.
				fileModels.add(model);

			} catch (Exception e) {
				logger.error("Outlook attachment upload failed: fileName={}", fileName, e);
				fileInfo.put("uploadStatus", false);
				fileInfo.put("uploadError", e.getMessage());
			}

			// Added for both success and failure, so the list matches the file attachments one to
			// one.
			attachments.add(fileInfo);
		}

		result.put("files", attachments);

		// 3. 将收集到的文件批量调用识别
		if (!fileModels.isEmpty()) {
			try {
				// One batch request covers all of this message's uploaded files, tagged with the
				// five company, department and applier IDs.
				BillInvoiceModel request = new BillInvoiceModel();
				request.setCostCompanyId(costCompanyId);
				request.setCompanyId(companyId);
				request.setCostDeptId(costDeptId);
				request.setDeptId(deptId);
				request.setApplierId(applierId);
				request.setFileList(fileModels);

				InvoiceRecognizeResponse recognizeResult = invoiceService.recognizeInvoices(request);
				result.put("recognizeResult", recognizeResult);
			} catch (Exception e) {
				// A recognition failure is caught so the uploads are still reported and the caller
				// still marks the message read.
				logger.warn("Batch invoice recognition failed: error={}", e.getMessage());
				result.put("recognizeError", e.getMessage());
			}
		}

		return result;
	}

	/**
	 * 标记邮件为已读
	 */
	private void markAsRead(String messageId, String accessToken) {
		// PATCH on the message resource with {"isRead":true} changes only that property.
		String url = getGraphBase() + "/messages/" + messageId;
		try (CloseableHttpClient httpClient = HttpClients.custom().build()) {
			HttpPatch httpPatch = new HttpPatch(url);
			httpPatch.setHeader("Authorization", "Bearer " + accessToken);
			httpPatch.setHeader("Content-Type", "application/json");
			httpPatch.setEntity(new StringEntity("{\"isRead\":true}", "UTF-8"));

			RequestConfig requestConfig = RequestConfig.custom()
				.setConnectTimeout(CONNECT_TIMEOUT)
				.setSocketTimeout(SOCKET_TIMEOUT)
				.build();
			httpPatch.setConfig(requestConfig);

			try (CloseableHttpResponse httpResponse = httpClient.execute(httpPatch)) {
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				// Any status other than 200 is only logged; the caller carries on with the next
				// message.
				if (statusCode != 200) {
					logger.warn("Mark mail as read failed, messageId={}, statusCode={}", messageId, statusCode);
				}
			}
		} catch (IOException e) {
			// Network errors are logged and swallowed for the same reason, so marking read never
			// aborts collection.
			logger.error("Mark mail as read exception, messageId={}", messageId, e);
		}
	}

	/**
	 * 根据URL下载文件（返回 Base64 编码）
	 *
	 * @param fileUrl 文件URL
	 * @return { fileName, contentType, size, contentBytes(base64) }
	 */
	public Map<String, Object> downloadFileByUrl(String fileUrl) {
		Map<String, Object> result = new HashMap<>();
		try (CloseableHttpClient httpClient = HttpClients.custom().build()) {
			// A plain GET with no Authorization header, so only URLs reachable without credentials
			// will download.
			HttpGet httpGet = new HttpGet(fileUrl);
			httpGet.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)");
			RequestConfig requestConfig = RequestConfig.custom()
				.setConnectTimeout(CONNECT_TIMEOUT)
				.setSocketTimeout(SOCKET_TIMEOUT)
				.build();
			httpGet.setConfig(requestConfig);

			try (CloseableHttpResponse httpResponse = httpClient.execute(httpGet)) {
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				// A non-200 status becomes an IOException, which the catch below wraps in a
				// RuntimeException.
				if (statusCode != 200) {
					throw new IOException("Download failed, status: " + statusCode);
				}

				HttpEntity entity = httpResponse.getEntity();
				// A missing Content-Type becomes "", which passes the file-type check below.
				String contentType = entity.getContentType() != null
					? entity.getContentType().getValue() : "";

				// 检查是否为文件类型（排除网页等非文件内容）
				String ctLower = contentType.toLowerCase();
				// Substring checks on the lowercased type, so "text/html; charset=utf-8" is
				// rejected as well as plain "text/html".
				if (ctLower.contains("text/html") || ctLower.contains("text/css")
						|| ctLower.contains("javascript") || ctLower.contains("application/json")) {
					// 不是文件类型，不下载
					throw new IOException("URL returned non-file content type: " + contentType);
				}

				// The whole body is read into memory before base64 encoding.
				byte[] contentBytes = EntityUtils.toByteArray(entity);

				// The name comes from the URL path, never from a Content-Disposition header.
				String fileName = extractFileNameFromUrl(fileUrl);

				result.put("fileName", fileName);
				result.put("contentType", contentType);
				result.put("size", contentBytes.length);
				// Base64 makes the returned string about 4/3 of the byte size, e.g. 3000 bytes →
				// 4000 characters.
				result.put("contentBytes", Base64.getEncoder().encodeToString(contentBytes));
			}
		} catch (IOException e) {
			logger.error("Download file failed, url={}", fileUrl, e);
			throw new RuntimeException("Download file failed: " + e.getMessage(), e);
		}
		return result;
	}

	/** 允许的文件扩展名白名单 */
	private static final Set<String> ALLOWED_EXTENSIONS = new HashSet<>(Arrays.asList(
		".pdf", ".jpg", ".jpeg", ".png", ".ofd", ".bmp", ".tiff", ".tif", ".gif", ".xlsx", ".xls"
	));

	/**
	 * Checks only the text after the last dot: "report.final.PDF" → ".pdf" passes, "a.tar.gz" →
	 * ".gz" fails, and a name without a dot fails.
	 */
	private static boolean isAllowedFile(String fileName) {
		if (StringUtils.isBlank(fileName)) return false;
		String lower = fileName.toLowerCase();
		int dot = lower.lastIndexOf('.');
		if (dot < 0) return false;
		return ALLOWED_EXTENSIONS.contains(lower.substring(dot));
	}

	/**
	 * 批量下载URL文件并上传到服务器（自动提取文件名）
	 * <p>每个URL自动提取路径末段作为文件名。</p>
	 *
	 * @param urls 文件URL列表
	 * @return 上传结果列表（sourceUrl, fileName, fileUrl, uploadStatus）
	 */
	public List<Map<String, Object>> batchDownloadAndUpload(List<String> urls) {
		// Each URL becomes a FileInfo without a file name, so every name is derived from its URL
		// by the method below.
		List<OutlookFileUploadModel.FileInfo> fileInfos = new ArrayList<>(urls.size());
		for (String url : urls) {
			OutlookFileUploadModel.FileInfo fi = new OutlookFileUploadModel.FileInfo();
			fi.setUrl(url);
			fileInfos.add(fi);
		}
		return batchDownloadAndUploadWithName(fileInfos);
	}

	/**
	 * 批量下载URL文件并上传到服务器（指定文件名）
	 * <p>每个文件可指定文件名，未指定时从URL提取。</p>
	 * <p>只下载并存储扩展名在白名单中的文件；其他文件跳过。</p>
	 *
	 * @param files 文件信息列表（url + 可选fileName）
	 * @return 上传结果列表（sourceUrl, fileName, fileUrl, uploadStatus）
	 */
	public List<Map<String, Object>> batchDownloadAndUploadWithName(List<OutlookFileUploadModel.FileInfo> files) {
		// One file service and one HttpClient are created for the whole list and reused for every
		// URL.
		FileService fileService = FileServiceFactory.getAttachmentFileService();
		List<Map<String, Object>> results = new ArrayList<>();

		try (CloseableHttpClient httpClient = HttpClients.custom().build()) {
			for (OutlookFileUploadModel.FileInfo fi : files) {
				String fileUrl = fi.getUrl();
				String fileName = fi.getFileName();
				// A URL without a usable name yields download_<millis>, which has no extension and
				// is then skipped by the whitelist check.
				if (StringUtils.isBlank(fileName)) {
					fileName = extractFileNameFromUrl(fileUrl);
				}

				Map<String, Object> uploadResult = new HashMap<>();
				uploadResult.put("sourceUrl", fileUrl);
				uploadResult.put("fileName", fileName);

				// 只下载并存储扩展名在白名单中的文件
				if (!isAllowedFile(fileName)) {
					// Skipped entries make no HTTP request and are marked with skipped=true as
					// well as uploadStatus false.
					uploadResult.put("uploadStatus", false);
					uploadResult.put("skipped", true);
					uploadResult.put("skipReason", "file extension not in whitelist: " + ALLOWED_EXTENSIONS);
					results.add(uploadResult);
					continue;
				}

				// Any error for this URL is caught below, so one bad file does not stop the batch.
				try {
					// 1. 下载文件
					HttpGet httpGet = new HttpGet(fileUrl);
					httpGet.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)");
					RequestConfig requestConfig = RequestConfig.custom()
						.setConnectTimeout(CONNECT_TIMEOUT)
						.setSocketTimeout(SOCKET_TIMEOUT)
						.build();
					httpGet.setConfig(requestConfig);
					try (CloseableHttpResponse httpResponse = httpClient.execute(httpGet)) {
						int statusCode = httpResponse.getStatusLine().getStatusCode();
						// A non-200 download is recorded and skipped; unlike downloadFileByUrl, no
						// content-type check is made, and the file-name whitelist is the only
						// filter.
						if (statusCode != 200) {
							uploadResult.put("uploadStatus", false);
							uploadResult.put("uploadError", "Download failed, status: " + statusCode);
							results.add(uploadResult);
							// continue inside the try-with-resources still closes the response
							// before the next URL.
							continue;
						}

						HttpEntity entity = httpResponse.getEntity();
						String contentType = entity.getContentType() != null
							? entity.getContentType().getValue() : "";
						byte[] contentBytes = EntityUtils.toByteArray(entity);

						uploadResult.put("contentType", contentType);
						uploadResult.put("size", contentBytes.length);

						// 2. 上传到文件服务
						RequestContext ctx = RequestContext.get();
						// Same storage-path scheme as the mail attachment uploads: request tenant
						// and account plus a dash-free UUID.
						String uploadUid = UUID.randomUUID().toString().replace("-", "");
						String attachmentFileName = FileNameUtils.getAttachmentFileName(
							ctx.getTenantId(), ctx.getAccountId(), uploadUid, fileName);
						FileItem fileItem = new FileItem(fileName, attachmentFileName,
							new ByteArrayInputStream(contentBytes));
						String uploadUrl = fileService.upload(fileItem);

						uploadResult.put("fileUrl", uploadUrl);
						uploadResult.put("uploadStatus", true);

						logger.info("File downloaded and uploaded with name: fileName={}, url={}",
							fileName, uploadUrl);
					}
				} catch (Exception e) {
					// Covers download, read and upload failures alike; the message is kept in
					// uploadError.
					logger.error("Download and upload failed: url={}", fileUrl, e);
					uploadResult.put("uploadStatus", false);
					uploadResult.put("uploadError", e.getMessage());
				}

				// Each input yields exactly one result entry, in input order: skipped, download
				// failed, upload failed or uploaded.
				results.add(uploadResult);
			}
		} catch (IOException e) {
			logger.error("Create HttpClient failed", e);
			throw new RuntimeException("Create HttpClient failed: " + e.getMessage(), e);
		}

		return results;
	}

	// ==================== 内部方法 ====================

	private JSONObject doGraphGet(String url, String accessToken) {
		try (CloseableHttpClient httpClient = HttpClients.custom().build()) {
			// 查询参数中的空格需编码，否则 URI 解析失败
			HttpGet httpGet = new HttpGet(url.replace(" ", "%20"));
			// Bearer token header; Graph rejects an expired token with 401, which surfaces as the
			// exception below.
			httpGet.setHeader("Authorization", "Bearer " + accessToken);
			httpGet.setHeader("Accept", "application/json");

			RequestConfig requestConfig = RequestConfig.custom()
				.setConnectTimeout(CONNECT_TIMEOUT)
				.setSocketTimeout(SOCKET_TIMEOUT)
				.build();
			httpGet.setConfig(requestConfig);

			try (CloseableHttpResponse httpResponse = httpClient.execute(httpGet)) {
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				// The body is read before the status check so an error reply's JSON can be logged
				// and put in the exception.
				String respBody = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

				// Any non-200 status throws, so callers never receive a partial or error JSON
				// object.
				if (statusCode != 200) {
					logger.error("Graph API request failed, url={}, code={}, body={}", url, statusCode, respBody);
					throw new RuntimeException("Outlook API request failed(" + statusCode + "): " + respBody);
				}

				return JSON.parseObject(respBody);
			}
		} catch (IOException e) {
			logger.error("Graph API request exception, url={}", url, e);
			throw new RuntimeException("Outlook API request exception: " + e.getMessage(), e);
		}
	}

	/**
	 * 从HTML正文提取纯文本和链接
	 * <p>保留 &lt;a href="..."&gt;text&lt;/a&gt; 中的链接URL和文本</p>
	 * <p>剔除HTML标签，纯文本最长保留 2000 个字符</p>
	 * <p>输出格式: "[链接文本] URL\n" 列表 + 纯文本</p>
	 */
	private static String extractTextAndLinks(String html) {
		// Null, empty and whitespace-only content all return "" without running the regexes.
		if (StringUtils.isBlank(html)) {
			return "";
		}

		StringBuilder sb = new StringBuilder();

		// 1. 提取 <a href="url">text</a> 中的链接
		Pattern linkPattern = Pattern.compile("<a[^>]+href=[\"']([^\"']+)[\"'][^>]*>(.*?)</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		// Group 1 is the quoted href value and group 2 the link's inner HTML up to the nearest
		// </a>; DOTALL lets both span line breaks.
		Matcher linkMatcher = linkPattern.matcher(html);
		// Ensures each URL is listed at most once, keeping its first occurrence.
		Set<String> seenUrls = new HashSet<>();

		while (linkMatcher.find()) {
			String url = linkMatcher.group(1);
			// 去掉链接文本中的HTML标签
			String linkText = linkMatcher.group(2).replaceAll("<[^>]+>", "").trim();
			// add runs first, so a URL whose first link has empty text (e.g. an image-only link)
			// is marked seen. A later text link to the same URL is then not listed either.
			if (seenUrls.add(url) && !linkText.isEmpty()) {
				sb.append("[").append(linkText).append("] ").append(url).append("\n");
			}
		}

		// 2. 提取纯文本（去掉所有HTML标签、style、script，保留文本）
		String plainText = html
			.replaceAll("(?s)<style[^>]*>.*?</style>", "")       // 去 style
			.replaceAll("<script[^>]*>.*?</script>", "")         // 去 script
			.replaceAll("<[^>]+>", " ")                          // 去所有标签
			.replaceAll("\\s+", " ")                              // 合并空白
			.trim();

		// 限制纯文本长度（避免太长）
		if (plainText.length() > 2000) {
			// Caps the text at 2000 characters plus "...", at most 2003; the link lines above are
			// not limited.
			plainText = plainText.substring(0, 2000) + "...";
		}

		// Links come first, then the plain text; link texts also appear again inside the plain
		// text.
		sb.append(plainText);
		return sb.toString();
	}

	/**
	 * Walks from.emailAddress.address and returns "" at the first missing level.
	 */
	private static String extractFrom(JSONObject mail) {
		JSONObject from = mail.getJSONObject("from");
		if (from != null) {
			JSONObject emailAddr = from.getJSONObject("emailAddress");
			if (emailAddr != null) {
				return emailAddr.getString("address");
			}
		}
		return "";
	}

	/**
	 * 从URL中提取文件名（取路径末段）
	 */
	private static String extractFileNameFromUrl(String url) {
		// 去掉查询参数
		String path = url.replaceAll("\\?.*", "");
		// 取最后一个 / 之后的部分
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (name.isEmpty() || !name.contains(".")) {
			name = "download_" + System.currentTimeMillis();
		}
		return name;
	}

	/**
	 * Null is treated as an empty keyword, so the filter becomes contains(subject,'').
	 */
	private static String encodeParam(String param) {
		if (param == null) return "";
		// Example: "Bob's Invoice" → "Bob''s Invoice" → URLEncoder "Bob%27%27s+Invoice" →
		// "Bob%27%27s%20Invoice"; the '+' swap is needed because in a URL query '+' is not read as
		// a space here.
		return urlEncode(param.replace("'", "''")).replace("+", "%20"); // OData 过滤器中的单引号转义，并做 URL 编码
	}

	/**
	 * 发送 OAuth2 POST 请求（表单格式）
	 */
	private JSONObject doOAuthPost(String url, String formBody) {
		// No status check: OAuth error replies are parsed and returned like successes, and callers
		// decide by looking for access_token or error.
		try (CloseableHttpClient httpClient = HttpClients.custom().build()) {
			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			httpPost.setEntity(new StringEntity(formBody, "UTF-8"));

			RequestConfig requestConfig = RequestConfig.custom()
				.setConnectTimeout(CONNECT_TIMEOUT)
				.setSocketTimeout(SOCKET_TIMEOUT)
				.build();
			httpPost.setConfig(requestConfig);

			try (CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
				String respBody = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				// A body that is not JSON makes fastjson throw, which is not an IOException and so
				// is not caught below.
				return JSON.parseObject(respBody);
			}
		} catch (IOException e) {
			logger.error("OAuth POST request exception, url={}", url, e);
			throw new RuntimeException("OAuth request exception: " + e.getMessage(), e);
		}
	}

	/**
	 * UTF-8 is a charset every JVM must support, so the fallback that returns the raw string does
	 * not occur in practice.
	 */
	private static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
