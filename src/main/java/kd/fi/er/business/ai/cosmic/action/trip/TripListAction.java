/*
 * Gathers trip search results for the requested operationType from the DIDI and FANJIA suppliers
 * and merges their "info" lists into one JSON array under "list". An errorMsg from any supplier
 * returns at once with that errorMsg; a null result or a non-list "info" returns at once with the
 * generic errorMsg, without "list".
 */
package kd.fi.er.business.ai.cosmic.action.trip;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.common.utils.ThrowableHelper;

public class TripListAction implements IGPTAction {

	private static Log logger = LogFactory.getLog(TripListAction.class);

	@Override
	public Map<String, String> invokeAction(String action, Map<String, String> params) {
		Map<String, String> returnParams = new HashMap<>();
		try {
			String operationType = params.get("operationType");
			List<Map<String, Object>> list = new ArrayList<>();
			for (Supplier value : kd.fi.er.business.trip.supplier.Supplier.values()){
				// 只处理滴滴和繁加
				if (!value.getValue().equals("DIDI") && !value.getValue().equals("FANJIA")){
					continue;
				}
				ITripFactory service=TripServiceFactory.createService(value.getValue(),operationType);
				if (null!=service) {
					Map<String, Object> p = new HashMap<>();
					p.putAll(params);
					Map<String, Object> result = service.getTripList(p);
					if (result != null && result.get("errorMsg") != null) {
						returnParams.put("errorMsg", result.get("errorMsg").toString());
						return returnParams;
					}
					// A missing or non-list "info" ends the whole search with the generic errorMsg;
					// lists already collected from an earlier supplier are dropped.
					if (result == null || !(result.get("info") instanceof List)){
						logger.info(" TripListAction info 为空");
						returnParams.put("errorMsg", ResManager.loadKDString("请联系管理员查看。", "APIHelper_12", "fi-er-business"));
						return returnParams;
					} else {
						// Appends in supplier enum order, so earlier suppliers' entries come first
						// in the output.
						list.addAll((List) result.get("info"));
					}
				}
			}
			// Serialized only after every supplier succeeded; with no service available this is
			// "[]".
			returnParams.put("list", JSON.toJSONString(list));
		} catch (Exception e) {
			logger.info(ThrowableHelper.toString( e ));
			returnParams.put("errorMsg", ResManager.loadKDString("请联系管理员查看。", "APIHelper_12", "fi-er-business"));
		}
		return returnParams;
	}

}
