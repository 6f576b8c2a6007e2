/*
 * Builds a single sign-on address for the travel supplier's PC or mobile (H5) site and opens it in
 * the current form. login chooses the supplier settings for the user's company, fetches a ticket
 * with them, then passes both to getPCLoginUrl or getH5SignUrl depending on the "isPC" entry of
 * the inherited param map. Both builders read trip details (employee number, business type, bill
 * number, dates, cities) from that same map and sign the request with a lowercase MD5 over the app
 * key, employee ID and a hash of the app secret. process expects the address login returns and
 * opens it through the form view stored under "view".
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.service.function.AbstractLoginInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.context.CtripContext;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 商旅系列单据可以直接打开携程页面
 */
@SdkDeprecated
public class CTripLoginInvoke extends AbstractLoginInvoke {

    /**
     * Language tags sent as-is; any other request language is replaced with the default language's
     * tag before the per-channel mapping below.
     */
    private static final List<String> LANGUAGES = Collections.unmodifiableList(Lists.newArrayList("zh-TW", "zh-CN", "en-US"));

    private static final Log logger = LogFactory.getLog(CTripLoginInvoke.class);


    public CTripLoginInvoke() {
    }

    /**
     * Every builder reads its inputs from this map, so callers must fill keys such as "isPC",
     * "view", "businessType" and "employeeNumber" here.
     */
    public CTripLoginInvoke(Map<String, Object> param) {
        super(param);
    }

    /**
     * Returns a login address with the ticket embedded; only the part before "?" is logged so the
     * ticket never reaches the log.
     */
    @Override
    @SdkDeprecated
    public String login() {
        CtripContext context = CtripContext.getInstance(true);
        Map<String, String> corpMap;
        //多组织模式下，取用户所在组织的参数
        //主账套   需要取组织对应的配置
        //业务组织 用户所在组织对应的配置
        if (context.isMultiCompanyId()) {
            // In multi-company mode the supplier settings are keyed by company ID, so the user's
            // company has to be resolved first.
            long currUserId = RequestContext.get().getCurrUserId();

            boolean isCompanyMode = "company".equals(context.getAccountUphold());

            Map<String, Object> userMap = CommonServiceHelper.getUserMap(currUserId);

            Long pk = ErCommonUtils.getPk(userMap.get("org"));
            // Company mode takes the company directly from the user; otherwise the accounting org
            // is derived from the user's org primary key, e.g. an org pk of 100 is mapped by
            // CoreBaseBillServiceHelper to the org whose settings are used.
            Long companyId = isCompanyMode ? CommonServiceHelper.getCompanyIdByUserId(currUserId) : CoreBaseBillServiceHelper.getAccountOrgId(pk);

            Map<Long, Map<String, String>> corpSettingMap = context.getCorpSettingMap();
            //corpMap可能为空
            corpMap = corpSettingMap.get(companyId);

            // A company with no entry of its own falls back to the single global supplier
            // configuration, the same one used in single-company mode.
            corpMap = corpMap == null ? TripCommonUtil.getTripServiceInfo(Supplier.XIECHENG.name()) : corpMap;
        } else {
            corpMap = TripCommonUtil.getTripServiceInfo(Supplier.XIECHENG.name());
        }

        // A null settings map is replaced by an empty one here and in both builders, so lookups
        // such as "appkey" return null instead of failing on the map itself.
        String token = CorpSync.getTicket("https://ct.ctrip.com/corpservice/authorize/getticket", corpMap == null ? new HashMap<>() : corpMap);
        Boolean isPC = (Boolean) param.get("isPC");
        String url = StringUtils.EMPTY;
        // The flag is unboxed, so callers must always supply "isPC".
        if (isPC) {
            url = getPCLoginUrl(corpMap == null ? new HashMap<>() : corpMap, token);
        } else {
            url = getH5SignUrl(corpMap == null ? new HashMap<>() : corpMap, token);
        }
        // 登录地址的参数中带有票据，日志只记录地址部分
        logger.info("商旅集成,携程登录,loginUrl:" + StringUtils.substringBefore(url, "?"));
        return url;
    }

    /**
     * Builds the mobile address in one of two forms: a direct SSO link whose query is Base64 of
     * the plain parameter string, or a local page address carrying the parameters plus trip data
     * as URL-encoded JSON.
     */
    private String getH5SignUrl(Map<String, String> corpMap, String token) {
        String accessUserId = corpMap.get("appkey");
        String appSecurity = corpMap.get("appsecurity");
        String appid = corpMap.get("orationid");
        String employeeId = param.get("employeeNumber") != null ? (String) param.get("employeeNumber") : "";
        String initPage = param.get("InitPage") != null ? (String) param.get("InitPage") : "";// 登录后首页
        String corpPayType = "public";
        // Signature input is appkey + employeeId + "public" + lowercase MD5(appsecurity); for
        // appkey "k1" and employee "E7" the outer hash covers "k1E7public" followed by that
        // 32-character hash.
        String signature = CommonServiceHelper.getMD5(accessUserId + employeeId + corpPayType + CommonServiceHelper.getMD5(appSecurity).toLowerCase()).toLowerCase();// 签名
        String site = param.get("site") != null ? (String) param.get("site") : "";// 站点服务号
        String orderNumber = param.get("orderNumber") != null ? (String) param.get("orderNumber") : "";// 订单号
        String businessType = (String) param.get("businessType");
        String loginHtml = "triplogin.html";
        RequestContext requestContext = RequestContext.get();
        String clientFullContextPath = requestContext.getClientFullContextPath();
        // Default return page after leaving the supplier site; the two checks below may replace
        // it.
        String callback = clientFullContextPath + "mobile.html?form=er_mainpage&accountId=" + requestContext.getAccountId();
        // 获取当前打开页面标识
        IFormView formView = (IFormView) param.get("view");
        // 单据来源引用appID和父页面formID
        String appID = formView.getFormShowParameter().getAppId();
        // Bills opened from the "exp" app return to the daily main page instead.
        if ("exp".equals(appID)) {
            callback = clientFullContextPath + "mobile.html?form=er_mainpage_daily&accountId=" + requestContext.getAccountId();
        }
        String formID = formView.getFormShowParameter().getFormId();
        String parentformID = "";
        // The parent view is looked up by the parent page ID; when none is found parentformID
        // stays empty and only formID is compared.
        IFormView parentFormView = formView.getViewNoPlugin(formView.getFormShowParameter().getParentPageId());
        if (parentFormView != null && parentFormView.getFormShowParameter() != null) {
            parentformID = parentFormView.getFormShowParameter().getFormId();
        }
        // Checked after the app rule, so the AI interaction page wins when either this form or its
        // parent is that page, and its callback carries no accountId.
        if ("er_aiinteract".equals(formID) || "er_aiinteract".equals(parentformID))
            callback = clientFullContextPath + "mobile.html?form=er_aiinteract";
        logger.info("商旅集成，携程H5 callback:{} {} {}", formID != null ? formID : "", parentformID, callback);
        // 语言参数 携程接收zh-CN、zh-HK、en
        String language = requestContext.getLang().getLangTag();
        // Mobile keeps zh-TW and zh-CN unchanged and maps only en-US to "en".
        if (null == language || !LANGUAGES.contains(language)) {
            language = Lang.defaultLang().getLangTag();
        }
        if ("en-US".equals(language)) {
            language = "en";
        }
        StringBuilder sBuilder = new StringBuilder(clientFullContextPath);
        // 按业务类型确定初始页面
        if ("domair".equals(businessType)) {
            initPage = "FlightSearch";
        } else if ("hotel".equals(businessType)) {
            initPage = "HotelSearch";
        } else if ("car".equals(businessType)) {
            initPage = "CarOC";
        } else if ("train".equals(businessType)) {
            initPage = "TrainSearch";
        } else if ("home".equals(businessType)) {
            initPage = "Home";
        } else if ("starai".equals(businessType)) {
            // AI管家
            initPage = "StarAi";
        }
        // 调用携程H5 sso接口，适合app
        if (param.get("dotneedreqbill") != null && !"car".equals(businessType) || "home".equals(businessType)) {// 不按单关联（用车除外）或首页时直接单点登录
            String url = "https://ct.ctrip.com/m/SingleSignOn/H5SignInfo";
            StringBuilder params = new StringBuilder();
            params.append("accessuserid=").append(accessUserId).append("&employeeid=").append(employeeId)
                    .append("&token=").append(token).append("&appid=").append(appid)
                    .append("&signature=").append(signature).append("&initpage=").append(initPage)
                    .append("&Language=").append(language).append("&callback=").append(callback);
            // Token and signature are masked before the parameter string is logged.
            logger.info("商旅集成，携程H5 params:{}", StringUtils.replaceEach(params.toString(), new String[]{token, signature}, new String[]{"***", "***"}));
            // Base64 转码
            try {
                // data值取参数base64编码
                byte[] textByte = params.toString().getBytes("UTF-8");
                //编码
                String encodedText = Base64.getEncoder().encodeToString(textByte);
                // The supplier reads all SSO fields from this single SsoData parameter.
                url = url + "?SsoData=" + encodedText;
                return url;
            } catch (KDBizException | UnsupportedEncodingException e) {
                logger.error("商旅集成，携程H5转码失败！" + e);
                throw new KDBizException(ResManager.loadKDString("商旅集成的携程H5转码失败。", "CTripLoginInvoke_0", "fi-er-business"));
            }
        } else {// 按单关联跳转动态链接
            // Bill-linked path: trip dates and cities are added so the supplier page can open
            // pre-filled for this trip.
            String endorsementID = param.get("applyBillNumber") != null ? (String) param.get("applyBillNumber") : "";// 申请单号
            String trip_start_date = (String) param.get("startDate");
            String trip_end_date = (String) param.get("endDate");
            // Dates arrive as yyyy-MM-dd and are reformatted to yyyy-M-d, so a month 03 and day 05
            // become 3 and 5.
            String startDate = TripCommonUtil.dateStr2DateStr(trip_start_date, "yyyy-MM-dd", "yyyy-M-d");
            String endDate = TripCommonUtil.dateStr2DateStr(trip_end_date, "yyyy-MM-dd", "yyyy-M-d");
            // 获取城市 fromId/toId => IATA、H5 City ID、H5 Pinyin
            Map<String, String> cityMap = TripCityUtil.getCityInfo(param.get("fromId"), param.get("toId"));
            String fromCode = cityMap.get("fromCode") != null ? cityMap.get("fromCode") : "";
            String toCode = cityMap.get("toCode") != null ? cityMap.get("toCode") : "";
            String toID = cityMap.get("toID") != null ? cityMap.get("toID") : "";
            // 获取城市fullCityID
            String fullFromCityId = cityMap.get("fromFullCityID") != null ? cityMap.get("fromFullCityID") : "";
            String fullToCityId = cityMap.get("toFullCityID") != null ? cityMap.get("toFullCityID") : "";
            // Eight is only the starting capacity; the map grows to hold all the entries below.
            Map<String, Object> paramsMap = new HashMap<>(8);
            paramsMap.put("accessuserid", accessUserId);
            paramsMap.put("employeeid", employeeId);
            paramsMap.put("signature", signature);
            paramsMap.put("initpage", initPage);
            paramsMap.put("appid", appid);
            paramsMap.put("endorsementID", endorsementID);
            paramsMap.put("token", token);
            paramsMap.put("site", site);
            paramsMap.put("orderNumber", orderNumber);
            paramsMap.put("callback", callback);
            //机票
            paramsMap.put("FlightSearchType", "S");// 单程S，往返R，多程M
            paramsMap.put("Ddate", startDate);
            paramsMap.put("Adate", endDate);
            paramsMap.put("DCityCode", fromCode);
            paramsMap.put("ACityCode", toCode);
            paramsMap.put("IsOversea", "F");
            paramsMap.put("corpPayType", "public");
            //酒店
            paramsMap.put("CityID", toID);
            paramsMap.put("CheckInDate", startDate);
            paramsMap.put("CheckOutDate", endDate);
            paramsMap.put("DCityId", fullFromCityId);
            paramsMap.put("ACityId", fullToCityId);
            paramsMap.put("Language", language);
            // The SSO endpoint is passed as data under "action" rather than called here; the
            // returned address points at the local triplogin.html page.
            paramsMap.put("action", "https://ct.ctrip.com/m/SingleSignOn/H5SignInfo");
            String url = sBuilder.append("timeline/trip/corp/gen/").append(loginHtml).toString();
            try {
                return url + "?paramsMap=" + URLEncoder.encode(JSON.toJSONString(paramsMap), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Builds the PC address, always the local triplogin.html page with a URL-encoded JSON map;
     * trip-specific search fields are added only when login mode is 1 and the type is not "home".
     */
    private String getPCLoginUrl(Map<String, String> corpMap, String token) {
        String loginHtml = "triplogin.html";
        Map<String, Object> paramsMap = new HashMap<>(8);
        RequestContext requestContext = RequestContext.get();
        String clientFullContextPath = requestContext.getClientFullContextPath();//服务器全路径
        StringBuilder sBuilder = new StringBuilder(clientFullContextPath);
        String url = sBuilder.append("timeline/trip/corp/gen/").append(loginHtml).toString();
        // 不按关联单据是否不带单号
        Boolean dotNeedReqBill = (Boolean) param.getOrDefault("dotneedreqbill", false);
        String appKey = corpMap.get("appkey");
        String appSecurity = corpMap.get("appsecurity");
        String employeeId = param.get("employeeNumber") != null ? (String) param.get("employeeNumber") : "";
        String forCorp = "0";
        String searchType = "";// 1机票,2国际机票,3国内酒店,4国际酒店,5火车票,6机场交通
        String businessType = (String) param.get("businessType");
        String billno = param.get("applyBillNumber") != null ? (String) param.get("applyBillNumber") : "";//业务申请单号
        // Unlike the mobile signature this one includes the bill number and forCorp "0"; for
        // appkey "k1", employee "E7" and bill "B1" the hashed prefix is "k1E7B10".
        String signature = CommonServiceHelper.getMD5(appKey + employeeId + billno + forCorp + CommonServiceHelper.getMD5(appSecurity).toLowerCase()).toLowerCase();// 签名
        // 语言参数 携程接收zh-CN、zh-HK、en
        String language = RequestContext.get().getLang().getLangTag();
        if (null == language || !LANGUAGES.contains(language)) {
            language = Lang.defaultLang().getLangTag();
        }
        // PC maps zh-TW to "zh-HK" and keeps en-US unchanged, the reverse of the mobile mapping.
        if ("zh-TW".equals(language)) {
            language = "zh-HK";
        }
        String initPage = "";
        // Includes international flight and hotel pages that mobile does not have; "starai" and
        // unknown types leave initPage empty.
        if ("domair".equals(businessType)) {
            initPage = "FlightHome";
        } else if ("intair".equals(businessType)) {
            initPage = "FlightIntlHome";
        } else if ("hotel".equals(businessType)) {
            initPage = "HotelHome";
        } else if ("inthotel".equals(businessType)) {
            initPage = "HotelIntlHome";
        } else if ("car".equals(businessType)) {
            initPage = "CarHome";
        } else if ("train".equals(businessType)) {
            initPage = "TrainHome";
        } else if ("home".equals(businessType)) {
            initPage = "Home";
        }
        paramsMap.put("action", "https://ct.ctrip.com/corpservice/authorize/login");
        // With "dotneedreqbill" true the mode is forced to 0; otherwise configuration decides,
        // defaulting to 1.
        Integer loginmode = dotNeedReqBill ? 0 : TripSyncConfigUtil.getIntValue("ctrip_login_mode", 1);// 携程登录方式：0 不带行程数据；1 带行程数据（默认）
        paramsMap.put("AppKey", appKey);
        paramsMap.put("Ticket", token);
        paramsMap.put("EmployeeID", employeeId);
        paramsMap.put("Signature", signature);
        paramsMap.put("TA", billno);
        // Language is sent under two keys, "CurrentLang" and "language", with the same value.
        paramsMap.put("CurrentLang", language);
        paramsMap.put("initPage", initPage);
        paramsMap.put("language", language);
        // 不带行程数据或首页时只带登录参数
        if (loginmode == 0 || StringUtils.equals(businessType, "home")) {
            try {
                return url + "?paramsMap=" + URLEncoder.encode(JSON.toJSONString(paramsMap), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        } else {
            String startDate = (String) param.get("startDate");
            String endDate = (String) param.get("endDate");
            // 获取城市 fromId/toId => IATA、H5 City ID、H5 Pinyin
            Map<String, String> cityMap = TripCityUtil.getCityInfo(param.get("fromId"), param.get("toId"));
            String fromCode = cityMap.get("fromCode") != null ? cityMap.get("fromCode") : "";
            String toCode = cityMap.get("toCode") != null ? cityMap.get("toCode") : "";
            String fromPinyin = cityMap.get("fromPinyin") != null ? cityMap.get("fromPinyin") : "";
            String toPinyin = cityMap.get("toPinyin") != null ? cityMap.get("toPinyin") : "";
            String toID = cityMap.get("toID") != null ? cityMap.get("toID") : "";
            // 获取fullCityID
            Integer fullFromCityId = cityMap.get("fromFullCityID") != null ? Integer.parseInt(cityMap.get("fromFullCityID")) : null;
            Integer fullToCityId = cityMap.get("toFullCityID") != null ? Integer.parseInt(cityMap.get("toFullCityID")) : null;
            // A missing flag parses as false, so full city IDs are then left out entirely.
            boolean isUsedFullCityId = Boolean.parseBoolean(cityMap.get("isUsedFullCityId"));
            paramsMap.put("CorpPayType", "C");
            // "car" and any unlisted type fall to default, sending only the login fields and
            // CorpPayType.
            switch (businessType) {
                case "domair":// 国内机票
                    searchType = "1";
                    paramsMap.put("SearchType", "1");
                    paramsMap.put("FlightSearchType", "S");// 单程S，往返R，多程M
                    paramsMap.put("ClassType", "Y");
                    paramsMap.put("PassengerType", "ADU");
                    paramsMap.put("PassengerQuantity", 1);
                    paramsMap.put("DDate1", startDate);
                    paramsMap.put("DCity1", fromCode);
                    paramsMap.put("ACity1", toCode);
                    // Full IDs are added only when the lookup enables them, and each side only
                    // when present, so one may appear without the other.
                    if (isUsedFullCityId) {
                        if (fullFromCityId != null) {
                            paramsMap.put("DCityId1", fullFromCityId);
                        }
                        if (fullToCityId != null) {
                            paramsMap.put("ACityId1", fullToCityId);
                        }
                    }
                    break;
                case "intair":// 国际机票
                    paramsMap.put("SearchType", "2");
                    paramsMap.put("FlightSearchType", "S");// 单程S，往返R，多程M
                    paramsMap.put("ClassType", "Y");
                    paramsMap.put("PassengerType", "ADU");
                    paramsMap.put("PassengerQuantity", 1);
                    paramsMap.put("DDate1", startDate);
                    paramsMap.put("DCity1", fromCode);
                    paramsMap.put("ACity1", toCode);
                    if (isUsedFullCityId) {
                        if (fullFromCityId != null) {
                            paramsMap.put("DCityId1", fullFromCityId);
                        }
                        if (fullToCityId != null) {
                            paramsMap.put("ACityId1", fullToCityId);
                        }
                    }
                    break;
                case "hotel"://国内酒店
                    paramsMap.put("SearchType", "3");
                    // Hotels need only the destination, so the origin city is ignored for both
                    // hotel cases.
                    paramsMap.put("CityID", toID);
                    paramsMap.put("CheckInDate", startDate);
                    paramsMap.put("CheckOutDate", endDate);
                    paramsMap.put("RoomNumber", "1");
                    break;
                case "inthotel"://国际酒店
                    paramsMap.put("SearchType", "4");
                    paramsMap.put("CityID", toID);
                    paramsMap.put("CheckInDate", startDate);
                    paramsMap.put("CheckOutDate", endDate);
                    paramsMap.put("RoomNumber", "1");
                    break;
                // Trains are searched by pinyin city code instead of the airport codes used for
                // flights.
                case "train"://火车票 火车票使用拼音城市编码
                    paramsMap.put("SearchType", "5");
                    paramsMap.put("From", fromPinyin);// 使用H5拼音码
                    paramsMap.put("To", toPinyin);
                    paramsMap.put("DDate", startDate);
                    if (isUsedFullCityId) {
                        if (fullFromCityId != null) {
                            paramsMap.put("FromCityId", fullFromCityId);
                        }
                        if (fullToCityId != null) {
                            paramsMap.put("ToCityId", fullToCityId);
                        }
                    }
                    break;
                default:
                    break;
            }//end switch
            try {
                return url + "?paramsMap=" + URLEncoder.encode(JSON.toJSONString(paramsMap), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    protected void process(String loginString) {
        IFormView formView = (IFormView) param.get("view");
        // Opens whatever address is given in the form view from param; "view" must be set when
        // this instance is created.
        formView.openUrl(loginString);
    }
}
