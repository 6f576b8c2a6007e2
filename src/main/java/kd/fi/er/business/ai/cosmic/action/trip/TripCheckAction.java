/*
 * Runs the bookability check for the requested operationType against the DIDI and FANJIA suppliers
 * only. For each one, it asks TripServiceFactory for a service and calls checkTrip with a copy of
 * the string parameters. The first null result, non-blank error or missing "info" returns at once
 * with "errorMsg". Otherwise each supplier's "info" overwrites the previous one, so the last
 * supplier with a service wins.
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

public class TripCheckAction implements IGPTAction {

    private static Log logger = LogFactory.getLog(TripCheckAction.class);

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
                // The factory may return null for a supplier and operation type pair; that
                // supplier is then skipped silently.
                ITripFactory service = TripServiceFactory.createService(value.getValue(), operationType);
                if (null != service) {
                    Map<String, Object> p = new HashMap<>();
                    // Copies the String-valued parameters into an Object map because the service
                    // methods take Map<String, Object>.
                    p.putAll(params);
                    Map<String, Object> result = service.checkTrip(p);
                    if (result == null) {
                        logger.error("可预订检查失败 result is null");
                        returnParams.put("errorMsg", ResManager.loadKDString("请联系管理员查看。", "APIHelper_12", "fi-er-business"));
                        return returnParams;
                    } else {
                        // A blank errorMsg counts as no error, so the check continues to the
                        // "info" test.
                        if (result.get("errorMsg") != null && StringUtils.isNotBlank(result.get("errorMsg").toString())) {
                            logger.error("可预订检查失败 result:{}", result);
                            returnParams.put("errorMsg", result.get("errorMsg").toString());
                            return returnParams;
                        } else {
                            if (result.get("info") == null) {
                                logger.error("可预订检查失败 result:{}", result);
                                returnParams.put("errorMsg", ResManager.loadKDString("请联系管理员查看。", "APIHelper_12", "fi-er-business"));
                                return returnParams;
                            }
                            // "info" is cast to String; any other type throws and ends in the
                            // catch with the generic message.
                            returnParams.put("info", (String) result.get("info"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.info(ThrowableHelper.toString(e));
            returnParams.put("errorMsg", ResManager.loadKDString("请联系管理员查看。", "APIHelper_12", "fi-er-business"));
        }
        // When no supplier yields a service, the map is returned empty, with neither "info" nor
        // "errorMsg".
        return returnParams;
    }
}
