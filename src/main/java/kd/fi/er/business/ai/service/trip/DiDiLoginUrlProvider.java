/*
 * Produces a DiDi login link for a user in one of two ways, chosen by getLoginUrl: when grant
 * servers are configured for DiDi it calls the grant endpoint through getGrantUrl, otherwise the
 * plain login endpoint through getLoginEncryptStr. Both paths read the DiDi service settings,
 * fetch a cached access token, build a parameter map, sign it with the key held in reservedfield1
 * and send it as a GET, returning the encrypt_str from the response data. getGrantUrl adds profile
 * data gathered by getBudgetCenterId, setUserReimburseLevel and an optional superior lookup.
 * buildH5Url then turns the encrypt_str into the final link by appending the client id and a
 * jumpPage chosen from the business type and device.
 */
package kd.fi.er.business.ai.service.trip;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.dao.UserDao;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.TripUserGrantUtils;
import kd.fi.er.common.ExternalConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * 滴滴登录 Provider
 *
 * 特点：需要先调用 Token 获取接口获取 access_token，然后再调用登录接口
 */
public class DiDiLoginUrlProvider implements TripLoginUrlProvider {

    private static final Log logger = LogFactory.getLog(DiDiLoginUrlProvider.class);

    @Override
    public String getSupplierCode() {
        return Supplier.DIDI.getValue();
    }

    @Override
    public List<String> getSupportedBusinessTypes() {
        return Arrays.asList("home", "car", "domair", "train", "hotel", "orderlist");
    }

    /**
     * Hotel is sent as domhotel, which is the code putProductType and buildH5Url test for; other
     * codes pass through only if getSupportedBusinessTypes lists them, and anything else, null
     * included, falls back to home.
     */
    @Override
    public String mapBusinessType(String businessType) {
        // 滴滴酒店使用 domhotel
        if ("hotel".equals(businessType)) {
            return "domhotel";
        }
        if (getSupportedBusinessTypes().contains(businessType)) {
            return businessType;
        }
        return "home";
    }

    /**
     * Returns null when the DiDi settings are missing or when the chosen endpoint gives no usable
     * encrypt_str; applyBillNumber is not used on this path.
     */
    @Override
    public String getLoginUrl(Map<String, Object> userMap, String businessType, boolean isPC, String applyBillNumber) {
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(Supplier.DIDI.name());
        if (supplierMap == null || supplierMap.isEmpty()) {
            logger.info("商旅集成(OpenApi),滴滴服务商未配置");
            return null;
        }

        DynamicObjectCollection servers = TripUserGrantUtils.getServers(Supplier.DIDI.name());
        String encryptStr = null;

        // A non-empty server collection selects the grant endpoint, which sends profile fields
        // along with the login; an empty or null one uses the plain login endpoint.
        if (servers != null && !servers.isEmpty()) {
            encryptStr = getGrantUrl(supplierMap, userMap, isPC, businessType);
        } else {
            encryptStr = getLoginEncryptStr(supplierMap, userMap, isPC, businessType);
        }

        if (StringUtils.isBlank(encryptStr)) {
            return null;
        }

        return buildH5Url(encryptStr, supplierMap, businessType, isPC);
    }

    /**
     * Calls the plain login endpoint with the minimum signed fields: client and company ids,
     * token, timestamp, phone and employee number. Returns null on a missing token, a non-zero or
     * absent errno, or a data field that is not a map.
     */
    private String getLoginEncryptStr(Map<String, String> supplierMap, Map<String, Object> userMap, boolean isPC, String businessType) {
        String clientId = supplierMap.get("appkey");
        String companyId = supplierMap.get("orationid");
        // The token comes from DiDiServiceUtil's cache for the current time; without it no signed
        // request can be made, so the method stops here.
        String accessToken = DiDiServiceUtil.getCacheToken(new Date());
        if (accessToken == null) {
            logger.info("商旅集成,滴滴登录(OpenApi),获取token为空.");
            return null;
        }

        String employeePhone = formatPhone((String) userMap.get("tel"));
        // A missing number is sent as an empty string so the signed map never holds a null
        // employee number.
        String employeeNumber = userMap.get("number") != null ? (String) userMap.get("number") : "";
        // Epoch seconds rather than milliseconds; for example a millisecond value of 5999 becomes
        // "5".
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

        HashMap<String, Object> signMap = new HashMap<>(10);
        signMap.put("client_id", clientId);
        signMap.put("company_id", companyId);
        signMap.put("access_token", accessToken);
        signMap.put("timestamp", timestamp);
        signMap.put("phone", employeePhone);
        signMap.put("employee_number", employeeNumber);

        // Device type is part of the signed fields: PC sends app_type 3 without product_type,
        // mobile sends app_type 2 plus the product_type derived from businessType.
        if (isPC) {
            signMap.put("app_type", 3);
        } else {
            signMap.put("app_type", 2);
            putProductType(signMap, businessType);
        }

        String signKey = supplierMap.get("reservedfield1");
        // The sign is computed over signMap alone; requestMap is a copy, so adding sign afterwards
        // does not change the signed content.
        String sign = DiDiServiceUtil.genSign(signMap, signKey);

        Map<String, Object> requestMap = new HashMap<>(signMap);
        requestMap.put("sign", sign);

        JSONObject response = HttpRetryServiceHelper.doGet(
                ExternalConstants.DIDIURLMAP.get("getLoginEncryptKey"),
                requestMap, JSONObject.class);

        // Success requires errno to be present and equal to 0; fastjson's getIntValue reads a
        // missing errno as 0, so the null check keeps an absent field from counting as success.
        if (response == null || response.get("errno") == null || response.getIntValue("errno") != 0) {
            String errmsg = response != null ? response.getString("errmsg") : "response is null";
            logger.info("商旅集成,滴滴登录(OpenApi),员工工号={}登录失败:{}", employeeNumber, errmsg);
            return null;
        }

        Object data = response.get("data");
        if (!(data instanceof Map)) {
            logger.info("商旅集成,滴滴登录(OpenApi),返回data为空或格式异常");
            return null;
        }

        // encrypt_str may be absent, giving null, which getLoginUrl treats as failure through
        // isBlank.
        return (String) ((Map) data).get("encrypt_str");
    }

    /**
     * Grant variant of the login call: besides the basic fields it sends the real name, is_remark
     * 2, use_company_money, an optional budget_center_id, an optional out_rank_id and an optional
     * immediate superior number, all covered by the signature. Returns null under the same
     * conditions as getLoginEncryptStr.
     */
    private String getGrantUrl(Map<String, String> supplierMap, Map<String, Object> userMap, boolean isPC, String businessType) {
        String clientId = supplierMap.get("appkey");
        String companyId = supplierMap.get("orationid");
        String accessToken = DiDiServiceUtil.getCacheToken(new Date());
        if (accessToken == null) {
            logger.info("商旅集成,滴滴登录(OpenApi),获取token为空.");
            return null;
        }

        Object nameObj = userMap.get("name");
        String realName = "";
        // The name may be a multilingual value or a plain string; for any other type realname is
        // sent empty.
        if (nameObj instanceof OrmLocaleValue) {
            realName = ((OrmLocaleValue) nameObj).getLocaleValue();
        } else if (nameObj instanceof String) {
            realName = (String) nameObj;
        }

        String employeePhone = formatPhone((String) userMap.get("tel"));
        String employeeNumber = userMap.get("number") != null ? (String) userMap.get("number") : "";
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

        Object budgetCenterId = getBudgetCenterId();
        Boolean useCompanyMoneyEnabled = TripSyncConfigUtil.getBoolean("dtrip_use_company_money");
        // The boolean setting becomes 1 or 0 because the endpoint takes it as a number.
        Integer useCompanyMoney = useCompanyMoneyEnabled ? 1 : 0;

        // The company is resolved from the user's org and is used both for the reimbursement level
        // lookup and for the org number prefix of out_rank_id.
        Long companyPk = CoreBaseBillServiceHelper.initCompanyByDept(ErCommonUtils.getPk(userMap.get("org")));

        // UserDao takes a list of id and companyId maps, so a single-entry list is built for this
        // user; the result is keyed by user id.
        List<Map<String, Object>> userChangeInfos = new ArrayList<>(1);
        Map<String, Object> userChangeInfo = new HashMap<>(2);
        userChangeInfo.put("id", userMap.get("id"));
        userChangeInfo.put("companyId", companyPk);
        userChangeInfos.add(userChangeInfo);
        Map<Long, String> reimburseLevelMap = UserDao.getReimburseLevelNumberNew(userChangeInfos);

        HashMap<String, Object> signMap = Maps.newHashMapWithExpectedSize(16);
        signMap.put("client_id", clientId);
        signMap.put("company_id", companyId);
        signMap.put("access_token", accessToken);
        signMap.put("timestamp", timestamp);
        signMap.put("phone", employeePhone);
        signMap.put("realname", realName);
        signMap.put("employee_number", employeeNumber);
        signMap.put("is_remark", 2);
        signMap.put("use_company_money", useCompanyMoney);

        if (isPC) {
            signMap.put("app_type", 3);
        } else {
            signMap.put("app_type", 2);
            putProductType(signMap, businessType);
        }

        // budget_center_id is left out entirely when no mapping was found rather than sent empty.
        if (budgetCenterId != null) {
            signMap.put("budget_center_id", budgetCenterId);
        }
        setUserReimburseLevel(userMap.get("id"), reimburseLevelMap, signMap, companyPk);

        // trip_Superior is read with 0 as default and 0 or 1 as accepted values; only 1 adds the
        // superior.
        int superiorConfig = TripSyncConfigUtil.getIntValue("trip_Superior", 0, Arrays.asList(0, 1));
        if (superiorConfig == 1) {
            // The user is looked up by employee number; if found, a missing superior number is
            // sent as an empty string, while a missing user leaves the field out.
            DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user",
                    "entryentity,entryentity.superior,entryentity.superior.number",
                    new QFilter[]{new QFilter("number", "=", employeeNumber)});
            if (user != null) {
                Object superiorNumber = user.get("entryentity.superior.number");
                signMap.put("immediate_superior_employee_number",
                        superiorNumber != null ? superiorNumber : "");
            }
        }

        String signKey = supplierMap.get("reservedfield1");
        String sign = DiDiServiceUtil.genSign(signMap, signKey);

        Map<String, Object> requestMap = new HashMap<>(signMap);
        requestMap.put("sign", sign);

        logger.info("即将调用滴滴授权接口(OpenApi)");

        JSONObject response = HttpRetryServiceHelper.doGet(
                ExternalConstants.DIDIURLMAP.get("grantLoginEncryptKey"),
                requestMap, JSONObject.class);

        // Logged before validation so that failed grant calls still record errno and errmsg.
        if (response != null) {
            logger.info("滴滴授权接口返回(OpenApi): errno={}, errmsg={}",
                    response.get("errno"), response.getString("errmsg"));
        }

        // Same success rule as the plain login call: errno must be present and 0, and data must be
        // a map holding encrypt_str.
        if (response == null || response.get("errno") == null) {
            logger.info("商旅集成,滴滴登录(OpenApi),授权接口返回null或errno缺失");
            return null;
        }

        int errno = response.getIntValue("errno");
        if (errno != 0) {
            String errmsg = response.getString("errmsg");
            logger.info("商旅集成,滴滴登录(OpenApi),员工工号={}登录失败(errno={}):{}",
                    employeeNumber, errno, errmsg);
            return null;
        }

        Object data = response.get("data");
        if (!(data instanceof Map)) {
            logger.info("商旅集成,滴滴登录(OpenApi),授权接口返回data为空或格式异常");
            return null;
        }

        return (String) ((Map) data).get("encrypt_str");
    }

    /**
     * 构建 H5 URL
     */
    private String buildH5Url(String encryptStr, Map<String, String> supplierMap,
                              String businessType, boolean isPC) {
        // encrypt_str is the base of the link and query parameters are appended to it with
        // ampersands. A list or orderlist type adds jumpPage=orderlist; for other types on PC a
        // jumpPage is appended by type, with trip for any type not listed.
        StringBuilder url = new StringBuilder(encryptStr);
        url.append("&client_id=").append(supplierMap.get("appkey"));

        if ("orderlist".equals(businessType) || "list".equals(businessType)) {
            url.append("&jumpPage=orderlist");
        } else if (isPC) {
            if ("domair".equals(businessType)) {
                url.append("&jumpPage=tripFlight");
            } else if ("train".equals(businessType)) {
                url.append("&jumpPage=tripTrain");
            } else if ("domhotel".equals(businessType)) {
                url.append("&jumpPage=tripHotel");
            } else {
                url.append("&jumpPage=trip");
            }
        }

        return url.toString();
    }

    /**
     * 添加产品类型
     */
    private void putProductType(Map<String, Object> signMap, String businessType) {
        // Only the mapped codes domair, train and domhotel set product_type; any other type,
        // including an unmapped hotel, leaves the field absent.
        if ("domair".equals(businessType)) {
            signMap.put("product_type", 2);
        } else if ("train".equals(businessType)) {
            signMap.put("product_type", 3);
        } else if ("domhotel".equals(businessType)) {
            signMap.put("product_type", 1);
        }
    }

    /**
     * 格式化手机号
     */
    private String formatPhone(String phone) {
        // Turns a dash-separated number into international form, for example "86-5550100" becomes
        // "+86 5550100"; numbers without a dash and null pass through unchanged.
        if (phone != null && phone.contains("-")) {
            return "+" + phone.replace("-", " ");
        }
        return phone;
    }

    /**
     * 设置用户报销等级
     */
    private void setUserReimburseLevel(Object userId, Map<Long, String> reimburseLevelMap,
                                        Map<String, Object> targetMap, Long companyPk) {
        // The dtrip_personnel_rank setting selects how out_rank_id is formed; an empty value or
        // "0" adds nothing.
        String config = TripSyncConfigUtil.getTripsyncSettingByKey("dtrip_personnel_rank");
        if (StringUtils.isEmpty(config) || "0".equals(config)) {
            return;
        }

        // userId is parsed as a long, so it must have a numeric string form; the UserDao map is
        // keyed by that id.
        String reimburseNumber = reimburseLevelMap.get(Long.parseLong(userId.toString()));
        DynamicObject org1 = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                "id,name,number",
                new QFilter[]{new QFilter("id", "in", companyPk)});
        // Without the company org no rank can be built, so the field is left out.
        if (org1 == null) {
            return;
        }
        String orgNumber = org1.getString("number");

        // With a level number, modes 1, 3 and 5 send orgNumber-level and modes 2 and 4 send the
        // bare level. Without one, modes 1 and 2 send nothing, mode 3 sends orgNumber-General-01,
        // and modes 4 and 5 send General-01; for example mode 3 with org number A01 and no level
        // gives A01-General-01. Other values leave the map unchanged.
        switch (config) {
            case "1":
            case "3":
            case "5":
                targetMap.put("out_rank_id", StringUtils.isNotEmpty(reimburseNumber)
                        ? orgNumber + "-" + reimburseNumber.trim()
                        : (config.equals("1") ? null : (config.equals("3") ? orgNumber + "-General-01" : "General-01")));
                break;
            case "2":
            case "4":
                targetMap.put("out_rank_id", StringUtils.isNotEmpty(reimburseNumber)
                        ? reimburseNumber.trim()
                        : (config.equals("2") ? null : "General-01"));
                break;
        }
        targetMap.remove(null);
        // A null out_rank_id is removed so that it is not part of the signed fields.
        if (targetMap.get("out_rank_id") == null) {
            targetMap.remove("out_rank_id");
        }
    }

    /**
     * 获取预算中心ID
     */
    private Object getBudgetCenterId() {
        // Maps an internal org id to DiDi's id through the ORG data mapping for this supplier;
        // returns null when no mapping exists, the current user is missing, the mode is unknown or
        // any exception occurs.
        try {
            QFilter uFilter = new QFilter("server", "=", Supplier.DIDI.name());
            uFilter.and(new QFilter("datatype", "=", "ORG"));
            Map<Object, Object> dataOrgMappingMap = TripSyncDataMappingUtil.getDataMappingMapByFilter(
                    uFilter, "innerdataid", "outdataid");
            if (dataOrgMappingMap.isEmpty()) {
                return null;
            }
            // The department comes from the current request user, not from the userMap passed to
            // getLoginUrl.
            DynamicObject userInfo = BusinessDataServiceHelper.loadSingle("bos_user",
                    "id,number,entryentity.dpt,entryentity.ispartjob,entryentity.id",
                    new QFilter[]{new QFilter("id", "=", RequestContext.get().getCurrUserId())});
            if (userInfo == null) {
                return null;
            }
            // budget_center_id defaults to 1: mode 1 maps the department's company, mode 3 its
            // accounting org, modes 0 and 2 the department itself.
            int paramValue = TripSyncConfigUtil.getIntValue("budget_center_id", 1);
            Long dptId = getDptId(userInfo);
            switch(paramValue) {
                case 1:
                    return dataOrgMappingMap.get(CoreBaseBillServiceHelper.initCompanyByDept(dptId));
                case 3:
                    return dataOrgMappingMap.get(CoreBaseBillServiceHelper.getAccountOrgId(dptId));
                case 2:
                case 0:
                    return dataOrgMappingMap.get(dptId);
                default:
                    return null;
            }
        } catch (Exception e) {
            logger.error("获取预算中心ID异常", e);
            return null;
        }
    }

    /**
     * Returns the department of the last entry not flagged ispartjob, or 0 when there is none.
     */
    private Long getDptId(DynamicObject userInfo) {
        Long dptId = 0L;
        DynamicObjectCollection entryEntity = userInfo.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryEntity) {
            if (!entry.getBoolean("ispartjob")) {
                dptId = ErCommonUtils.getPk(entry.get("dpt"));
            }
        }
        return dptId;
    }
}
