/*
 * Submits an existing reimbursement bill through the shared operation helper. When the submit
 * succeeds, the bill info JSON is returned together with the bill's form name.
 */
package kd.fi.er.business.ai.cosmic.action;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErAIUtils;

/**
 * 日常报销-时空宝-提交日常报销单action
 *
 */
public class CosmicDailyReimburseBillSubmitAction implements IGPTAction {
    private static final Log logger = LogFactory.getLog(CosmicDailyReimburseBillSubmitAction.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> paramMap) {
        String billId = paramMap.get("billId");
        String entityId = paramMap.get("entityId");
        // 执行提交
        Map<String, Object> resultMap = ErAIUtils.executeOperate(entityId,Long.valueOf(billId), "submit", true, OperateOption.create());
        Map<String, String> returnMap = new HashMap<>(4);
        // Bill info is built only when success is Boolean true; the billId it uses is the one
        // returned by the operation, while the form name is looked up with the input billId.
        if (resultMap.get("success") != null && (Boolean) resultMap.get("success")) {
            JSONObject bill = ErAIUtils.buildReimburseBillInfo(entityId, Long.valueOf((String)resultMap.get("billId")));
            String formName = ErAIUtils.getReimburseBillFormName(entityId, Long.valueOf(billId));
            bill.put("formName", formName);
            returnMap.put("billInfo", bill.toJSONString());
        }
        // The error message from the operation is passed through as it is, possibly null.
        returnMap.put("errorMsg", (String) resultMap.get("errorMsg"));
        returnMap.put("bilId", (String) resultMap.get("billId"));
        returnMap.put("billId", (String) resultMap.get("billId"));
        returnMap.put("success", (Boolean)resultMap.get("success") ? "true" : "false");
        return returnMap;
    }
}
