/*
 * Builds third-party travel login links for one user across every enabled travel supplier that has
 * a registered provider. getAllLoginUrls resolves the user from an explicit user number or from
 * the current login, loads the user map, and normalises businessType and isPC. When an application
 * bill number is given, it asks checkApplyBillBookable whether booking is allowed and stops early
 * if not. It then keeps only the enabled suppliers from er_biz_info that the registry supports and
 * asks each one's provider for a URL, collecting per-supplier maps keyed by supplier code.
 * Failures come back inside the returned map instead of being thrown.
 */
package kd.fi.er.business.ai.service;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.ai.service.trip.TripLoginUrlProvider;
import kd.fi.er.business.ai.service.trip.TripLoginUrlProviderRegistry;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅三方登录 OpenApi 服务
 * 拉取按供应商编码区分的三方登录地址。
 *
 * 登录 URL 的实际获取与拼装由 {@link TripLoginUrlProviderRegistry} 中注册的
 * {@code TripLoginUrlProvider} 来完成。
 * 本类只负责：校验、启用状态过滤、批量调度、返回聚合结果。
 */
public class TripSSOOpenApiService {

    private static final Log logger = LogFactory.getLog(TripSSOOpenApiService.class);

    /**
     * 聚合所有已启用供应商的三方登录 URL
     *
     * 入参 param：
     * - businessType  业务类型，默认 "home"
     * - isPC          是否PC端，默认 true
     * - applyBillNumber 申请单号（可选）
     * - userNumber    指定用户编号（可选）
     *
     * 返回：
     * - suppliers: 按供应商编码区分的登录信息
     * - businessType
     */
    public Map<String, Object> getAllLoginUrls(JSONObject param) {
        // The keys in this map depend on the path taken; only "success" is set on every path, so
        // callers must check it first.
        Map<String, Object> result = new HashMap<>(8);
        try {
            Long userId = resolveUserId(param);
            // A null user id here means a non-blank userNumber matched no user; in that case
            // resolveUserId does not fall back to the logged-in user.
            if (userId == null) {
                result.put("success", false);
                result.put("message", "Cannot resolve user, please provide userNumber or ensure logged in");
                return result;
            }
            Map<String, Object> userMap = CommonServiceHelper.getUserMap(userId);
            if (userMap.isEmpty()) {
                result.put("success", false);
                result.put("message", "Failed to query user info, userId=" + userId);
                return result;
            }

            String businessType = param != null ? param.getString("businessType") : null;
            if (StringUtils.isBlank(businessType)) {
                businessType = "home";
            }
            // isPC is true when param is null or has no "isPC" key. A key that is present with a
            // false or null value makes it false.
            boolean isPC = param == null || !param.containsKey("isPC") || Boolean.TRUE.equals(param.getBoolean("isPC"));
            String applyBillNumber = param != null ? param.getString("applyBillNumber") : null;

            // 申请单可订校验（如果有申请单号）
            if (StringUtils.isNotBlank(applyBillNumber)) {
                Map<String, Object> bookCheck = checkApplyBillBookable(applyBillNumber, userId);
                result.put("applyBillCheck", bookCheck);
                // A bill that cannot be booked still reports success true with canBook false.
                // "success" means the call itself worked, and the full check result is returned
                // under applyBillCheck.
                if (!Boolean.TRUE.equals(bookCheck.get("canBook"))) {
                    result.put("success", true);
                    result.put("canBook", false);
                    result.put("message", bookCheck.get("message"));
                    return result;
                }
                // canBook appears in the result only when an application bill number was supplied.
                result.put("canBook", true);
            }

            // 查询所有已启用的供应商，并按"拿到了 Provider 实现"过滤
            Map<String, String> enabledSupplierMap = getEnabledSuppliers();
            Set<String> supported = TripLoginUrlProviderRegistry.getSupportedSuppliers();
            // retainAll on keySet removes entries from the map itself, so suppliers that are
            // enabled but have no provider drop out. The map is created fresh by
            // getEnabledSuppliers, so no shared state changes.
            enabledSupplierMap.keySet().retainAll(supported);
            // Having no usable supplier still counts as success, and on this path no businessType
            // key is returned.
            if (enabledSupplierMap.isEmpty()) {
                result.put("success", true);
                result.put("suppliers", new HashMap<>());
                result.put("message", "No enabled suppliers found");
                return result;
            }

            // 遍历调用 Provider 拼登录 URL
            Map<String, Object> supplierUrls = new HashMap<>(enabledSupplierMap.size());
            for (Map.Entry<String, String> entry : enabledSupplierMap.entrySet()) {
                String supplierCode = entry.getKey();
                String supplierName = entry.getValue();
                TripLoginUrlProvider provider = TripLoginUrlProviderRegistry.getProvider(supplierCode);
                // A supplier without a provider is skipped silently and gets no entry under
                // suppliers.
                if (provider == null) {
                    continue;
                }
                // mapBusinessType runs outside the inner try. An exception from it reaches the
                // outer catch and discards the results of every supplier, not just this one.
                String mappedType = provider.mapBusinessType(businessType);
                try {
                    String url = provider.getLoginUrl(userMap, mappedType, isPC, applyBillNumber);
                    Map<String, Object> item = new HashMap<>(5);
                    // A blank URL still produces an entry for the supplier, with success false and
                    // no message.
                    item.put("success", StringUtils.isNotBlank(url));
                    item.put("loginUrl", url);
                    item.put("supplier", supplierCode);
                    item.put("supplierName", supplierName);
                    item.put("businessType", mappedType);
                    supplierUrls.put(supplierCode, item);
                } catch (Exception e) {
                    logger.error("getAllLoginUrls, supplier={} error", supplierCode, e);
                    // The error entry carries only success, loginUrl and message; it has no
                    // supplier name or business type.
                    Map<String, Object> item = new HashMap<>(3);
                    item.put("success", false);
                    item.put("loginUrl", null);
                    item.put("message", e.getMessage());
                    supplierUrls.put(supplierCode, item);
                }
            }

            result.put("success", true);
            result.put("suppliers", supplierUrls);
            // The top-level businessType is the normalised input, while each supplier entry holds
            // that provider's mapped type.
            result.put("businessType", businessType);

            logger.info("getAllLoginUrls success, enabled={}, userId={}", enabledSupplierMap.keySet(), userId);
        } catch (Exception e) {
            logger.error("getAllLoginUrls error", e);
            result.put("success", false);
            result.put("message", "Failed to get login URLs: " + e.getMessage());
        }
        return result;
    }

    // ================================================== 启用供应商 ==================================================

    /**
     * 查询已启用的供应商（按拿不到 Provider 的不在此过滤，由上层处理）
     */
    private Map<String, String> getEnabledSuppliers() {
        // If two enabled records share a number, the name read later overwrites the earlier one.
        Map<String, String> enabled = new HashMap<>(16);
        QFilter qFilter = new QFilter("enable", "=", "1");
        DynamicObject[] servers = QueryServiceHelper.query("er_biz_info", "number,name", new QFilter[]{qFilter})
                .toArray(new DynamicObject[0]);
        for (DynamicObject server : servers) {
            enabled.put(server.getString("number"), server.getString("name"));
        }
        return enabled;
    }

    // ================================================== 申请单可订校验 ==================================================

    /**
     * 校验出差申请单是否可预订
     *
     * 规则：
     *   - 审批通过 → 可以预订
     *   - 已提交 / 审核中 → 需要查白名单（noApprovaWhiteList）
     *   - 其他状态 → 不可预订
     */
    private Map<String, Object> checkApplyBillBookable(String applyBillNumber, Long userId) {
        Map<String, Object> checkResult = new HashMap<>(4);
        checkResult.put("applyBillNumber", applyBillNumber);
        try {
            // Domestic trip requests are searched first; er_tripreqbill_inter is tried only when
            // no domestic bill has that number.
            DynamicObject reqBill = QueryServiceHelper.queryOne(
                    "er_tripreqbill", "billstatus,applier.id,billno",
                    new QFilter[]{new QFilter("billno", "=", applyBillNumber)});

            if (reqBill == null) {
                reqBill = QueryServiceHelper.queryOne(
                        "er_tripreqbill_inter", "billstatus,applier.id,billno",
                        new QFilter[]{new QFilter("billno", "=", applyBillNumber)});
            }

            if (reqBill == null) {
                checkResult.put("canBook", false);
                checkResult.put("message", String.format(ResManager.loadKDString("未找到出差申请单: %1$s", "TripSSO_ApplyBillNotFound", "fi-er-business", new Object[0]), applyBillNumber));
                return checkResult;
            }

            // The current user may book if they are the applier or a traveller on the bill.
            // isTraveler is queried only when the applier check fails.
            if (!userId.equals(reqBill.getLong("applier.id")) && !isTraveler(applyBillNumber, userId)) {
                checkResult.put("canBook", false);
                checkResult.put("message", ResManager.loadKDString("申请单不属于当前用户，不可预订", "TripSSO_ApplyBillNotOwner", "fi-er-business", new Object[0]));
                return checkResult;
            }

            String billStatus = reqBill.getString("billstatus");
            checkResult.put("billStatus", billStatus);

            // According to getStatusName, "E" is the approved status; it is the only one that
            // allows booking without further checks.
            if ("E".equals(billStatus)) {
                checkResult.put("canBook", true);
                checkResult.put("message", ResManager.loadKDString("审批通过，可以预订", "TripSSO_Approved", "fi-er-business", new Object[0]));
                return checkResult;
            }

            // Submitted ("B") and under-audit ("C") bills depend on the whitelist check for the
            // applier's id, not the current user's. So a traveller inherits the applier's
            // whitelist status.
            if ("B".equals(billStatus) || "C".equals(billStatus)) {
                Long applierId = reqBill.getLong("applier.id");
                boolean isWhiteList = CommonServiceHelper.noApprovaWhiteList(applierId, "1");
                checkResult.put("canBook", isWhiteList);
                checkResult.put("message", isWhiteList
                        ? ResManager.loadKDString("已提交且在免审白名单中，可以预订", "TripSSO_WhitelistApproved", "fi-er-business", new Object[0])
                        : ResManager.loadKDString("已提交但未审批通过，需要等待审批", "TripSSO_WaitingApproval", "fi-er-business", new Object[0]));
                return checkResult;
            }

            // Every other status, including null, is refused, and the message shows its readable
            // name from getStatusName.
            checkResult.put("canBook", false);
            checkResult.put("message", String.format(
                    ResManager.loadKDString("单据当前状态不允许预订，当前状态: %1$s", "TripSSO_StatusNotAllow", "fi-er-business", new Object[0]),
                    getStatusName(billStatus)));

        } catch (Exception e) {
            // Any query failure is reported as canBook false, which makes getAllLoginUrls return
            // early without listing suppliers.
            logger.error("checkApplyBillBookable error, billNo={}", applyBillNumber, e);
            checkResult.put("canBook", false);
            checkResult.put("message", String.format(ResManager.loadKDString("校验失败: %1$s", "TripSSO_CheckFailed", "fi-er-business", new Object[0]), e.getMessage()));
        }
        return checkResult;
    }

    /** A traveller of one of the request's trip rows books on it as the applier does. */
    private boolean isTraveler(String applyBillNumber, Long userId) {
        // The same filter pair is run against both bill entities, so a traveller on either kind of
        // request qualifies.
        QFilter[] filters = {new QFilter("billno", "=", applyBillNumber),
                new QFilter("tripentry.travelers.fbasedataid.id", "=", userId)};
        return QueryServiceHelper.exists("er_tripreqbill", filters)
                || QueryServiceHelper.exists("er_tripreqbill_inter", filters);
    }

    /**
     * Turns a bill status code into a localized label. A null code gives the localized unknown
     * label, and a code not listed here is returned unchanged.
     */
    private String getStatusName(String status) {
        if (status == null) {
            return ResManager.loadKDString("未知", "TripSSO_StatusUnknown", "fi-er-business", new Object[0]);
        }
        switch (status) {
            case "A": return ResManager.loadKDString("暂存", "TripSSO_StatusDraft", "fi-er-business", new Object[0]);
            case "B": return ResManager.loadKDString("已提交", "TripSSO_StatusSubmitted", "fi-er-business", new Object[0]);
            case "C": return ResManager.loadKDString("审核中", "TripSSO_StatusAuditing", "fi-er-business", new Object[0]);
            case "D": return ResManager.loadKDString("审核未通过", "TripSSO_StatusRejected", "fi-er-business", new Object[0]);
            case "E": return ResManager.loadKDString("审核通过", "TripSSO_StatusApproved", "fi-er-business", new Object[0]);
            case "H": return ResManager.loadKDString("已废弃", "TripSSO_StatusVoided", "fi-er-business", new Object[0]);
            case "I": return ResManager.loadKDString("已关闭", "TripSSO_StatusClosed", "fi-er-business", new Object[0]);
            default:  return status;
        }
    }

    // ================================================== 工具方法 ==================================================

    /**
     * 解析用户 ID：用户编号 → 用户ID → 默认当前登录用户
     */
    private Long resolveUserId(JSONObject param) {
        // A userNumber takes priority over the login and is trimmed before lookup. A blank or
        // absent value falls through to the current user.
        if (param != null && param.containsKey("userNumber")) {
            String userNumber = param.getString("userNumber");
            if (StringUtils.isNotBlank(userNumber)) {
                DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(
                        "bos_user", "id", new QFilter[]{new QFilter("number", "=", userNumber.trim())});
                // A non-blank user number that matches no user returns null instead of the current
                // user.
                return user != null ? user.getLong("id") : null;
            }
        }
        return CommonServiceHelper.getCurrentUserID();
    }
}
