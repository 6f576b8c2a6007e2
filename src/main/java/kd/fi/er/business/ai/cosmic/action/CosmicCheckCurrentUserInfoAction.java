/*
 * Checks that the current user's default bill data is complete enough to start a bill, and reports
 * the first missing item as a localized message. invokeAction passes entityId to check, which
 * builds the user's default values and tests company, main position and department. Except for
 * three exempt bill kinds, it then tests the cost-bearing company or the cost center, depending on
 * the company's cost-org mode, and finally the currency. An empty returned map means every check
 * passed; otherwise the map holds a single errorMsg entry.
 */
package kd.fi.er.business.ai.cosmic.action;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 校验当前登录人信息，登录人基础数据
 */
public class CosmicCheckCurrentUserInfoAction implements IGPTAction {
    private static final Log logger = LogFactory.getLog(CosmicCheckCurrentUserInfoAction.class);

    @Override
    public Map<String, String> invokeAction(String actionId, Map<String, String> map) {

        String entityId = map.get("entityId");
        Map<String, String> returnParams = new HashMap<>();
        String resultStr = check(entityId);
        // check returns null on success, so only a failure adds errorMsg.
        if (StringUtils.isNotBlank(resultStr)) {
            returnParams.put("errorMsg", resultStr);
        }
        logger.info("CosmicCheckCurrentUserInfoAction.returnParams" + JSON.toJSONString(returnParams));
        return returnParams;
    }

    public static String check(String entityId) {
        // 当前用户基础数据
        Map<String, Object> userInfo = CoreBaseBillServiceHelper.createNewData(RequestContext.get().getCurrUserId());
        // 公司
        Object companypk = userInfo.get("company");
        if (nullJudgement(companypk)) {
            return ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "CosmicCheckCurrentUserInfoAction_0", "fi-er-business", new Object[0]);
        }
        //主职位
        if (nullJudgement(userInfo.get("applierpositionstr"))) {
            return ResManager.loadKDString("主职位为空，请联系管理员设置。", "CosmicCheckCurrentUserInfoAction_1", "fi-er-business", new Object[0]);
        }
        // 部门
        if (nullJudgement(userInfo.get("org"))) {
            return ResManager.loadKDString("申请人部门为空，请联系管理员设置。", "CosmicCheckCurrentUserInfoAction_2", "fi-er-business", new Object[0]);
        }
        // The cast throws ClassCastException if the company arrives as a non-empty String or any
        // other non-Long type; null and zero Longs were already rejected above.
        Long company = (Long) companypk;

        // 这几类单据不做以下校验
        if (ErEntityTypeUtils.isReimCtlApplyBill(entityId) || ErEntityTypeUtils.isAccountChangeBill(entityId)
                || ErEntityTypeUtils.isStakeholderChangeBill(entityId)) {
            return null;
        }

        //费用承担公司或成本中心校验
        String orgUseMode = ErCommonUtils.getCostOrgUseMode(company);
        // Mode "0" checks the user's cost-bearing company directly. Modes "1" and "2" derive it
        // from the cost center of the cost department. Any other mode skips this block and goes
        // straight to the currency check.
        if (orgUseMode.equals("0")) {
            //费用承担公司
            if (nullJudgement(userInfo.get("costcompany"))) {
                return ResManager.loadKDString("费用承担公司为空，请联系管理员设置。", "CosmicCheckCurrentUserInfoAction_3", "fi-er-business", new Object[0]);
            }
        } else if (orgUseMode.equals("1") || orgUseMode.equals("2")) {
            //成本中心
            DynamicObject costCenter = ErCostCenterUtil.getCostCenterByCostDept(ErCommonUtils.getPk(userInfo.get("costdept")));
            if (nullJudgement(costCenter)) {
                return ResManager.loadKDString("成本中心为空，请联系管理员设置。", "CosmicCheckCurrentUserInfoAction_4", "fi-er-business", new Object[0]);
            }
            DynamicObject costCompany = ErCostCenterUtil.getCostCompanyByCostCenter(costCenter);
            if (nullJudgement(costCompany)) {
                return ResManager.loadKDString("费用承担公司为空，请联系管理员设置。", "CosmicCheckCurrentUserInfoAction_5", "fi-er-business", new Object[0]);
            }
        }
        //本位币
        if (nullJudgement(userInfo.get("currency"))) {
            return ResManager.loadKDString("本位币为空，请联系管理员设置。", "CosmicCheckCurrentUserInfoAction_6", "fi-er-business", new Object[0]);
        }
        return null;

    }

    /**
     * Treats null, an empty String and a Long of zero as missing. Any other object, including a
     * DynamicObject or a whitespace-only String, counts as present.
     */
    private static boolean nullJudgement(Object obj) {
        if (obj instanceof String) {
            return obj.toString().isEmpty();
        } else if (obj instanceof Long) {
            return ((Long) obj).compareTo(0L) == 0;
        } else return obj == null;
    }
}
