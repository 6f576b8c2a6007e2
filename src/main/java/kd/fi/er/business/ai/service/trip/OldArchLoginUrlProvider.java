/*
 * Obtains login links for suppliers handled by an existing ITripService, looked up by
 * tripServiceName on every call. getLoginUrl copies userMap, adds isPC, businessType,
 * employeeNumber and the apply bill fields, and passes the map to the service's loginUrl. The
 * businessType starai bypasses the service and builds a Ctrip H5 single sign-on link directly in
 * buildCtripH5UrlForStarAi. Any exception ends in a logged null result.
 */
package kd.fi.er.business.ai.service.trip;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 旧架构登录 Provider
 *
 * 特点：使用 TripService 的 loginUrl 方法获取登录 URL
 */
public class OldArchLoginUrlProvider implements TripLoginUrlProvider {

    private static final Log logger = LogFactory.getLog(OldArchLoginUrlProvider.class);

    private final String supplierCode;
    private final String tripServiceName;
    /**
     * Returned as is by getSupportedBusinessTypes, so the inherited mapBusinessType checks codes
     * against this list.
     */
    private final List<String> supportedBusinessTypes;
    // 强制使用 PC 模式
    private final boolean forcePC;

    /**
     * Defaults forcePC to false, so the caller's isPC decides the mode.
     */
    public OldArchLoginUrlProvider(String supplierCode, String tripServiceName,
                                   List<String> supportedBusinessTypes) {
        this(supplierCode, tripServiceName, supportedBusinessTypes, false);
    }

    public OldArchLoginUrlProvider(String supplierCode, String tripServiceName,
                                   List<String> supportedBusinessTypes, boolean forcePC) {
        this.supplierCode = supplierCode;
        this.tripServiceName = tripServiceName;
        this.supportedBusinessTypes = supportedBusinessTypes;
        this.forcePC = forcePC;
    }

    @Override
    public String getLoginUrl(Map<String, Object> userMap, String businessType, boolean isPC, String applyBillNumber) {
        try {
            // A copy is made so the added keys do not change the caller's userMap.
            Map<String, Object> paramMap = new HashMap<>(userMap);
            // StarAi 需要返回 H5 链接，不受 forcePC 影响
            // 其他业务类型：forcePC=true时强制使用PC模式，否则使用调用方传入的isPC参数
            boolean actualIsPC = "starai".equals(businessType) ? false : (forcePC || isPC);
            paramMap.put("isPC", actualIsPC);
            paramMap.put("businessType", businessType);
            paramMap.put("employeeNumber", userMap.get("number") != null ? userMap.get("number") : "");

            if (applyBillNumber != null && !applyBillNumber.isEmpty()) {
                paramMap.put("applyBillNumber", applyBillNumber);
            }
            // dotneedreqbill is true exactly when no apply bill number was given.
            paramMap.put("dotneedreqbill", (applyBillNumber == null || applyBillNumber.isEmpty()));

            // StarAi 直接构建携程 H5 URL
            if ("starai".equals(businessType) && !actualIsPC) {
                return buildCtripH5UrlForStarAi(paramMap);
            }

            ITripService tripService = TripServiceFactory.getTripService(tripServiceName);
            if (tripService == null) {
                logger.info("商旅集成(OpenApi),服务商={}对应的TripService不存在", supplierCode);
                return null;
            }

            return tripService.loginUrl(paramMap);
        } catch (NullPointerException e) {
            logger.info("商旅集成(OpenApi),服务商={}获取登录URL失败(可能是人员未同步): {}", supplierCode, e.getMessage());
            return null;
        } catch (Exception e) {
            logger.error("商旅集成(OpenApi),服务商={}获取登录URL失败", supplierCode, e);
            return null;
        }
    }

    @Override
    public String getSupplierCode() {
        return supplierCode;
    }

    @Override
    public List<String> getSupportedBusinessTypes() {
        return supportedBusinessTypes;
    }

    /**
     * 为携程StarAi服务构建H5链接
     *
     * @param paramMap 参数Map，包含employeeNumber
     * @return H5登录链接
     */
    private String buildCtripH5UrlForStarAi(Map<String, Object> paramMap) {
        // Builds the link from the Ctrip settings: a ticket from CorpSync, appkey as access user
        // id, orationid as app id, and a signed set of user parameters; any failure is logged and
        // gives null.
        try {
            Map<String, String> corpMap = TripCommonUtil.getTripServiceInfo(Supplier.XIECHENG.name());
            if (corpMap == null || corpMap.isEmpty()) {
                logger.info("商旅集成(OpenApi),携程StarAi H5: 服务商配置为空");
                return null;
            }

            // 获取token
            String token = CorpSync.getTicket("https://ct.ctrip.com/corpservice/authorize/getticket", corpMap);
            String accessUserId = corpMap.get("appkey");
            String appSecurity = corpMap.get("appsecurity");
            String appid = corpMap.get("orationid");

            // 获取员工工号
            String employeeId = paramMap.get("employeeNumber") != null
                ? (String) paramMap.get("employeeNumber")
                : "";
            // The signature is the lowercase MD5 of accessUserId, employeeId, "public" and the
            // lowercase MD5 of appsecurity, joined in that order.
            String corpPayType = "public";

            // 生成签名
            String signature = CommonServiceHelper.getMD5(
                accessUserId + employeeId + corpPayType +
                CommonServiceHelper.getMD5(appSecurity).toLowerCase()
            ).toLowerCase();

            // 语言设置
            String language = RequestContext.get().getLang().getLangTag();
            // Only zh-TW, zh-CN and en-US are kept; any other or null language becomes zh-CN, for
            // example ja-JP gives zh-CN, and en-US is then shortened to en.
            if (language == null || !"zh-TW".equals(language) && !"zh-CN".equals(language) && !"en-US".equals(language)) {
                language = "zh-CN";
            }
            if ("en-US".equals(language)) {
                language = "en";
            }

            // 构建callback和initPage
            String clientFullContextPath = RequestContext.get().getClientFullContextPath();
            // The callback returns the user to the mobile main page of the current account.
            String callback = clientFullContextPath + "mobile.html?form=er_mainpage&accountId="
                + RequestContext.get().getAccountId();
            String initPage = "StarAi";

            // 构建SsoData参数
            StringBuilder params = new StringBuilder();
            params.append("accessuserid=").append(accessUserId)
                .append("&employeeid=").append(employeeId)
                .append("&token=").append(token)
                .append("&appid=").append(appid)
                .append("&signature=").append(signature)
                .append("&initpage=").append(initPage)
                .append("&Language=").append(language)
                .append("&callback=").append(callback);

            // Base64编码SsoData
            byte[] textByte = params.toString().getBytes("UTF-8");
            // The joined parameter string is UTF-8 encoded and then Base64 encoded into the
            // SsoData value of the sign-on URL.
            String encodedText = Base64.getEncoder().encodeToString(textByte);

            // 返回完整的H5 URL
            String url = "https://ct.ctrip.com/m/SingleSignOn/H5SignInfo?SsoData=" + encodedText;
            logger.info("商旅集成(OpenApi),携程StarAi H5 URL生成成功");
            return url;
        } catch (Exception e) {
            logger.error("商旅集成(OpenApi),携程StarAi H5 URL生成失败", e);
            return null;
        }
    }
}
