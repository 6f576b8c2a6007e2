/*
 * Submits a trip order for a natural-language request, following the same flow as saving and
 * paying but calling submitOrder. Only DIDI and FANJIA are tried, each through the service chosen
 * by operationType; a null reply, a non-blank errorMsg or a missing info stops the loop and
 * returns one errorMsg, and otherwise info is returned.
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
 * 自然语言 提交订单
 */
public class TripSubmitAction implements IGPTAction{


    private static Log logger = LogFactory.getLog(TripSubmitAction.class);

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
				ITripFactory service = TripServiceFactory.createService(value.getValue(), operationType);
				if (null == service) {
					continue;
				}
				// A fresh copy per supplier keeps one service's changes to its parameter map from
				// reaching the next.
				Map<String, Object> p = new HashMap<>();
				p.putAll(params);
				Map<String, Object> result = service.submitOrder(p);
				if (result == null) {
					logger.error("提交失败 result is null");
					returnParams.put("errorMsg",ResManager.loadKDString("请联系管理员查看。", "APIHelper_12", "fi-er-business"));
					return returnParams;
				}
				// 异常情况
				if (result.get("errorMsg") != null  && StringUtils.isNotBlank(result.get("errorMsg").toString() )) {
					logger.error("提交失败 result:{}", result);
					returnParams.put("errorMsg", result.get("errorMsg").toString());
					return returnParams;
				}
				// 正常情况 要求 一定会有info返回
				if (result.get("info") ==  null) {
					logger.error("提交失败 result:{}", result);
					returnParams.put("errorMsg",ResManager.loadKDString("请联系管理员查看。", "APIHelper_12", "fi-er-business"));
					return returnParams;
				}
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
