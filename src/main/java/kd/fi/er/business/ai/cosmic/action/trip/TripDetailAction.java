/*
 * Fetches trip detail for the requested operationType from the DIDI and FANJIA suppliers only,
 * using TripServiceFactory to pick each service. A copy of the string parameters goes to
 * getTripDetail. The first null result, non-blank error or missing "info" returns at once with
 * "errorMsg". Otherwise "info" and "roomList" are copied, and a later supplier overwrites an
 * earlier one's values.
 */
package kd.fi.er.business.ai.cosmic.action.trip;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.common.utils.ThrowableHelper;

import org.apache.commons.lang3.StringUtils;

public class TripDetailAction implements IGPTAction {
    private static Log logger = LogFactory.getLog(TripDetailAction.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        Map<String, String> returnParams = new HashMap<>();
        try {
            String operationType = params.get("operationType");
            for (Supplier value : kd.fi.er.business.trip.supplier.Supplier.values()) {
                // 只处理滴滴和繁加
                if (!value.getValue().equals("DIDI") && !value.getValue().equals("FANJIA")) {
                    continue;
                }
                // A null service means this supplier does not handle the operation type, and it is
                // skipped.
                ITripFactory service = TripServiceFactory.createService(value.getValue(), operationType);
                if (null != service) {
                    Map<String, Object> p = new HashMap<>();
                    p.putAll(params);
                    Map<String, Object> result = service.getTripDetail(p);
                    if (result == null) {
                        logger.error("查询详情失败 result is null");
                        returnParams.put("errorMsg", ResManager.loadKDString("请联系管理员查看。", "APIHelper_12", "fi-er-business"));
                        return returnParams;
                    } else {
                        // A blank errorMsg is treated as success.
                        if (result.get("errorMsg") != null && StringUtils.isNotBlank(result.get("errorMsg").toString())) {
                            logger.error("查询详情失败 result:{}", result);
                            returnParams.put("errorMsg", result.get("errorMsg").toString());
                            return returnParams;
                        } else {
                            if (result.get("info") == null) {
                                logger.error("查询详情失败 result:{}", result);
                                returnParams.put("errorMsg", ResManager.loadKDString("请联系管理员查看。", "APIHelper_12", "fi-er-business"));
                                return returnParams;
                            }
                            returnParams.put("info", (String) result.get("info"));
                            // "roomList" may be absent and is then stored as null; a non-String
                            // value throws and ends in the catch.
                            returnParams.put("roomList", (String) result.get("roomList"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.info(ThrowableHelper.toString(e));
            returnParams.put("errorMsg", ResManager.loadKDString("请联系管理员查看。", "APIHelper_12", "fi-er-business"));
        }
        // Empty when no supplier produced a service.
        return returnParams;
    }


}
