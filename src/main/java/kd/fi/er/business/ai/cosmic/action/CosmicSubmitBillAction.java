/*
 * Submits one or more bills of a given entity through ErAIUtils.executeOperate with the "submit"
 * operation. The entity name and id list are checked first. The comma-separated ids are then
 * parsed to longs, and the errorMsg and billId entries from the operation result are copied into
 * the reply.
 */
package kd.fi.er.business.ai.cosmic.action;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErAIUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 提交单据AI动作
 */
public class CosmicSubmitBillAction  implements IGPTAction {
    private static final Log logger = LogFactory.getLog(CosmicSubmitBillAction.class);
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        Map<String, String> returnParams = new HashMap<>(16);
        String billIdStr = params.get("billId");
        String entityName = params.get("entityName");
        // entityName is validated before billId, so each missing parameter gets its own message
        // and no operation runs.
        if (StringUtils.isBlank(entityName)) {
            returnParams.put("errorMsg",ResManager.loadKDString("提交单据失败，未获取到需要打开单据的标识。", "CosmicSubmitBillAction_0", "fi-er-business"));
            return returnParams;
        }
        if (StringUtils.isBlank(billIdStr)) {
            returnParams.put("errorMsg",ResManager.loadKDString("提交失败，未获取到单据ID。", "CosmicSubmitBillAction_1", "fi-er-business"));
            return returnParams;
        }
        // For example, "12,34" becomes [12, 34]. Any non-numeric part, including one with
        // surrounding spaces, makes Long.valueOf throw a NumberFormatException that is not caught
        // here.
        String[] idsStr = billIdStr.split(",");
        Long[] ids = Arrays.stream(idsStr).map(Long::valueOf).toArray(Long[]::new);

        Map<String, Object> map = ErAIUtils.executeOperate(entityName, ids, "submit", true, OperateOption.create());
        // Both entries are copied as they are and are null when the operation result lacks them.
        returnParams.put("errorMsg", (String) map.get("errorMsg"));
        returnParams.put("billId", (String) map.get("billId"));

        return returnParams;
    }

}
