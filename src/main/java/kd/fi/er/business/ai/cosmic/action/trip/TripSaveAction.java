/*
 * Saves a trip order from a natural-language request: the string parameters are copied into an
 * Object map and given to saveOrder on the service built for each DIDI or FANJIA supplier with the
 * requested operationType. The reply must carry a String info and no non-blank errorMsg; otherwise
 * the first failing supplier decides the errorMsg returned.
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

/**
 * 自然语言 保存订单
 */
public class TripSaveAction implements IGPTAction{


    private static Log logger = LogFactory.getLog(TripSaveAction.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        Map<String, String> returnParams = new HashMap<>();
		try {

			String operationType = params.get("operationType");

			// 仅处理 DIDI 与 FANJIA 供应商
			for (Supplier value : Supplier.values()) {
				if (!value.getValue().equals("DIDI") && !value.getValue().equals("FANJIA")) {
					continue;
				}
				// Suppliers without a service for operationType are skipped, so an unmatched
				// operationType yields an empty result map rather than an error.
				ITripFactory service = TripServiceFactory.createService(value.getValue(), operationType);
				if (null == service) {
					continue;
				}
				Map<String, Object> p = new HashMap<>();
				p.putAll(params);
				Map<String, Object> result = service.saveOrder(p);
				if (result == null) {
					logger.error("保存失败 result is null");
					returnParams.put("errorMsg",ResManager.loadKDString("请联系管理员查看。", "APIHelper_12", "fi-er-business"));
					return returnParams;
				}
				// 异常情况
				if (result.get("errorMsg") != null  && StringUtils.isNotBlank(result.get("errorMsg").toString() )) {
					logger.error("保存失败 result:{}", result);
					returnParams.put("errorMsg", result.get("errorMsg").toString());
					return returnParams;
				}
				// 正常情况 要求 一定会有info返回
				if (result.get("info") ==  null) {
					logger.error("保存失败 result:{}", result);
					returnParams.put("errorMsg",ResManager.loadKDString("请联系管理员查看。", "APIHelper_12", "fi-er-business"));
					return returnParams;
				}
				// Each successful supplier overwrites info, so the last one in enum order wins.
				returnParams.put("info",  (String) result.get("info"));

			}
			return returnParams ;

		} catch (Exception e) {
			logger.info(ThrowableHelper.toString(e));
			returnParams.put("errorMsg",ResManager.loadKDString("请联系管理员查看。", "APIHelper_12", "fi-er-business"));
			return returnParams;
		}
    }
}
