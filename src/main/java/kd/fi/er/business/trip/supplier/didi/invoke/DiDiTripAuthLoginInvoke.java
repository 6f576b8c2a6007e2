/*
 * Builds a login URL for the travel supplier: login fetches an open auth token and appends it as a
 * query parameter to the configured login address. The token comes from a signed request. Its
 * parameters combine the supplier app key and secret, the current account, tenant and user ids,
 * and a timestamp. DiDiServiceUtil computes the signature over those parameters, using the key
 * from reservedfield1. process does nothing, so only login carries behaviour.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.service.function.AbstractLoginInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.ExternalConstants;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class DiDiTripAuthLoginInvoke extends AbstractLoginInvoke {

	private static Log logger = LogFactory.getLog(DiDiTripAuthLoginInvoke.class);

	/**
	 * No processing of the login string happens here.
	 */
	@Override
	protected void process(String loginString) {
	}

	/**
	 * 获取滴滴授权令牌
	 * @return open_auth_token, 获取失败时为null
	 */
	private String getTripAuthToken() {

		String open_auth_token = null;
		Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(Supplier.DIDI.name());
		String client_id = supplierMap.get("appkey");
		String client_secret = supplierMap.get("appsecurity");

		// 生成sign对应的参数
		HashMap<String, Object> signMap = new HashMap<>();
		signMap.put("client_id", client_id);
		signMap.put("client_secret", client_secret);
		signMap.put("out_company_id", RequestContext.get().getAccountId()); // 填写账套id
		signMap.put("out_company_name", RequestContext.get().getTenantId()); // 填写租户id
		signMap.put("auth_scope", "1|2|3");
		signMap.put("callback", "acmesoft");
		signMap.put("out_member_id", String.valueOf(CommonServiceHelper.getCurrentUserID()));
		// Timestamp in whole seconds, computed as the current milliseconds divided by 1000.
		signMap.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));

		// 生成sign
		String signKey = supplierMap.get("reservedfield1");
		// The signature is computed over the map before sign is added, so sign itself is never
		// part of its input.
		String authSign = DiDiServiceUtil.genSign(signMap, signKey);

		JSONObject authObj = new JSONObject(signMap);
		// 增加sign属性
		authObj.put("sign", authSign);

		// 删除sign_key属性
		authObj.remove("sign_key");

		// 调用滴滴接口
		String result = HttpRetryServiceHelper.PostData(ExternalConstants.DIDIURLMAP.get("openAuthTokenKey"), authObj.toString());
		JSONObject resultJsonObject = JSONObject.parseObject(result);

		// Success requires errno "0"; any other errno or an unparsable response makes the method
		// return null.
		if (null != resultJsonObject && "0".equals(resultJsonObject.getString("errno"))) {
			JSONObject data = (JSONObject) resultJsonObject.get("data");
			open_auth_token = data.getString("open_auth_token");
			return open_auth_token;
		}

		return null;

	}


	@Override
	public String login() {

		String open_auth_token = getTripAuthToken();
		if (open_auth_token == null) {
			logger.error("DiDi open_auth_token is null, login url not built");
			return null;
		}

		StringBuilder urlBuilder = new StringBuilder(ExternalConstants.DIDIURLMAP.get("openAuthLoginKey"));
		// The token is appended as the only query parameter after the configured login address.
		urlBuilder.append("?open_auth_token=").append(open_auth_token);

		return urlBuilder.toString();
	}

}
