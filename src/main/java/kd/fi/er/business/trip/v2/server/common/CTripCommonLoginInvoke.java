/*
 * Builds the single sign-on URL for suppliers that share this login flow. A subclass supplies
 * server(), and buildUrl uses it to choose between capitalized TRIPBIZ parameter names and
 * lowercase ones. It then packs the request JSON, an MD5 signature, the UI language, a target
 * action and optional booking prefill into one JSON object. That object is URL-encoded as
 * paramsMap on the triplogin.html page, located under the client context path plus the fieldmap
 * url.
 */
package kd.fi.er.business.trip.v2.server.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.function.LoginInvoke;

import org.apache.commons.lang.StringUtils;

public abstract class CTripCommonLoginInvoke extends LoginInvoke {

    /**
     * Languages passed through as they are; any other tag falls back to the platform default
     * language tag.
     */
    private static final List<String> LANGUAGES = Collections.unmodifiableList(Lists.newArrayList("zh-TW","zh-CN","en-US"));

    /**
     * Each pair below holds the same parameter name in TRIPBIZ casing and in the other suppliers'
     * casing.
     */
    private static final String APP_KEY_TRIPBIZ             = "AppKey";
    private static final String APP_KEY_CX                  = "appKey";

    private static final String EMPLOYYE_ID_TRIPBIZ         = "EmployeeID";
    private static final String EMPLOYYE_ID_CX              = "employeeID";

    private static final String FORCORP_TRIPBIZ             = "ForCorp";
    private static final String FORCORP_CX                  = "forCorp";

    private static final String INITPAGE_TRIPBIZ            = "InitPage";
    private static final String INITPAGE_CX                 = "initPage";

    private static final String SIGNATURE_TRIPBIZ           = "Signature";
    private static final String SIGNATURE_CX                = "signature";

    private static final String CURRENT_LANG_TRIPBIZ        = "CurrentLang";
    private static final String CURRENT_LANG_CX             = "currentLang";

    @Override
    public String buildUrl(Object requestObj) {
        if(requestObj == null){
            return null;
        }
        boolean isTripBiz = server().equals(Supplier.TRIPBIZ.getValue());
        // 参数key转换
        String appKey                   = isTripBiz ? APP_KEY_TRIPBIZ               : APP_KEY_CX;
        String employeeId               = isTripBiz ? EMPLOYYE_ID_TRIPBIZ           : EMPLOYYE_ID_CX;
        String forCorp                  = isTripBiz ? FORCORP_TRIPBIZ               : FORCORP_CX;
        String initPage                 = isTripBiz ? INITPAGE_TRIPBIZ              : INITPAGE_CX;
        String currentLang              = isTripBiz ? CURRENT_LANG_TRIPBIZ          : CURRENT_LANG_CX;
        String signatureKey             = isTripBiz ? SIGNATURE_TRIPBIZ             : SIGNATURE_CX;

        DynamicObject fieldMapping = (DynamicObject) params.get("fieldmap");
        String loginHtml = "triplogin.html";
        RequestContext requestContext = RequestContext.get();
        String clientFullContextPath = requestContext.getClientFullContextPath();
        String url = clientFullContextPath + fieldMapping.getString("url") + loginHtml;
        JSONObject requestJson = (JSONObject) requestObj;
        Object reqBillNo = params.get("TA");
        // The signature is the lowercase MD5 of appKey, employeeId, the TA bill number (empty when
        // absent), forCorp and the lowercase MD5 of AppSecurity, concatenated in that order.
        String signature = CommonServiceHelper.getMD5(requestJson.getString(appKey) + requestJson.getString(employeeId)
                + (reqBillNo == null ? "" : String.valueOf(reqBillNo)) + requestJson.getString(forCorp)
                + CommonServiceHelper.getMD5(requestJson.getString("AppSecurity")).toLowerCase()).toLowerCase();
        // 可用语言集合：zh-TW  繁体，zh-CN 简体,en-US 英文
        String language = RequestContext.get().getLang().getLangTag();
        // Example: request language zh-TW is kept and then sent as zh-HK, while fr-FR is not
        // listed and becomes the default language tag.
        if(null == language || !LANGUAGES.contains(language)){
            language = Lang.defaultLang().getLangTag();
        }
        if("zh-TW".equals(language)){
            language = "zh-HK";
        }
        Boolean dotNeedReqBill = (Boolean) params.getOrDefault("dotneedreqbill", Boolean.FALSE);
        Map<String, Object> urlMap = new HashMap<>(8);
        // All request fields are copied first, so the signature, language and later keys overwrite
        // any request fields with the same name.
        urlMap.putAll(requestJson);
        urlMap.put(signatureKey, signature);
        urlMap.put(currentLang, language);
        if(isTripBiz){
            // The callback returns to the er_mainpage mobile form, or to er_mainpage_daily when
            // the view's app id is exp.
            String callback = clientFullContextPath + "mobile.html?form=er_mainpage&accountId="+ requestContext.getAccountId();
            IFormView view = (IFormView) params.get("view");
            String appID = view.getFormShowParameter().getAppId();
            if("exp".equals(appID)){
                // exp应用回调到日常首页
                callback = clientFullContextPath + "mobile.html?form=er_mainpage_daily&accountId="+ requestContext.getAccountId();
            }
            urlMap.put("CallBack", callback);
            urlMap.put("action", "https://openapi.trip.biz/int/authorize/login");
            urlMap.remove("AppSecurity");
        } else {
            // 未配置登录地址时使用默认地址
            String platformUrl = TripSyncConfigUtil.getTripsyncSettingByKey("Platform_Url");
            if(StringUtils.isEmpty(platformUrl)) {
                platformUrl = "https://biztravel.ctrip.com/corpApi/lis/gateway/docking/sso/login";
            }

            urlMap.put("action", platformUrl);
            // On this path the map drops AppSecurity, which has already fed the signature.
            urlMap.remove("AppSecurity");
        }
        urlMap.put(initPage, params.get("InitPage"));
        // Login mode is forced to 0 when dotneedreqbill is true; otherwise it is read from
        // ctrip_login_mode with a default of 1. Mode 0 leaves out the TA bill and any booking
        // prefill.
        int loginMode = dotNeedReqBill ? 0 : TripSyncConfigUtil.getIntValue("ctrip_login_mode",1);
        if(reqBillNo != null && loginMode != 0){
            urlMap.put("TA", reqBillNo);
            if(isTripBiz){
                // Missing city codes are sent as empty strings.
                Map<String, String> cityMap = TripCityUtil.getCityInfo(params.get("fromId"), params.get("toId"));
                String fromCode = cityMap.get("fromCode") != null ? cityMap.get("fromCode") : "";
                String toCode = cityMap.get("toCode") != null ? cityMap.get("toCode") : "";
                String businessType = (String) params.get("InitPage");
                // Flight prefills a search of type S with the departure date and city codes. Hotel
                // prefills the city and check-in/check-out dates. Any other page adds nothing.
                switch (businessType){
                    case "Flight" :
                        urlMap.put("FlightSearchType","S");
                        urlMap.put("DDate1", params.get("startDate"));
                        urlMap.put("DCity1", fromCode);
                        urlMap.put("ACity1", toCode);
                        break;
                    case "Hotel" :
                        urlMap.put("CityID", fromCode);
                        urlMap.put("CheckInDate", params.get("startDate"));
                        urlMap.put("CheckOutDate", params.get("endDate"));
                        break;
                    default:
                }
            }else {
                // Suppliers other than TRIPBIZ receive the accountId parameter as orgID instead of
                // prefill data.
                urlMap.put("orgID", params.get("accountId"));
            }
        }

        try {
            return url + "?paramsMap=" + URLEncoder.encode(JSON.toJSONString(urlMap),"UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Supplier code of the concrete login, compared with Supplier.TRIPBIZ.getValue() to pick the
     * parameter style.
     */
    public abstract String server();


    /**
     * 获取调用方取回的session key在返回数据对应的json字段
     * @param key 支持系统code
     * @return String
     */
    @Override
    public String fieldMappingKey(String key){
        return "Token";
    }
}
