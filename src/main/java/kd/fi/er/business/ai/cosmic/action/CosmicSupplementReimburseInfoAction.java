/*
 * Turns a model's prompt output into a submitted daily reimbursement bill. The output is cleaned
 * and parsed as JSON; a "tip" key ends the call with that tip as the error. Otherwise the
 * "billJson" expense entries are matched against the expense items of the current user's
 * organization. A non-empty match result is returned for the caller to resolve and the bill is
 * left untouched. Only when nothing needs resolving is the existing bill loaded into a mobile form
 * model, filled by setBillFieldValue and submitted.
 */
package kd.fi.er.business.ai.cosmic.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * cosmic提交报销单
 */
public class CosmicSupplementReimburseInfoAction extends AbsCosmicDailyReimburseAction {

	@Override
	public Map<String, String> invokeAction(String action, Map<String, String> paramMap) {
		Map<String, String> returnParams = new HashMap<>(4);
		String promptOutput = paramMap.get("promptOutput");
		String billId = paramMap.get("billId");
		String entityId = paramMap.get("entityId");
		promptOutput = ErAIUtils.cleanPromptOutput(promptOutput);
		JSONObject jsonObject = JSONObject.parseObject(promptOutput);
		// A "tip" means the model could not build the bill, so its text becomes errorMsg with
		// success "0"; billInfo is always empty on this path.
		if (jsonObject.containsKey("tip")){
			returnParams.put("errorMsg", jsonObject.getString("tip"));
			returnParams.put("success", "0");
			returnParams.put("billInfo", returnParams.getOrDefault("billInfo", ""));
			return returnParams;
		}

		JSONObject billParam = jsonObject.getJSONObject("billJson");
		JSONArray jsonArray = billParam.getJSONArray("expenseentryentity");

		// The user's "org" entry gives the organization passed to the inherited getExpenseItem
		// together with the expense entries.
		Map<String, Object> userMap = CommonServiceHelper.getUserMap(RequestContext.get().getCurrUserId(), null, false);
		DynamicObject dept = (DynamicObject) userMap.get("org");
		JSONObject expenseResult = this.getExpenseItem("er_dailyreimbursebill", ErCommonUtils.getPk(dept), jsonArray);

		// A non-null matchResult serialises to non-empty JSON, which sets success to "0" and skips
		// loading and submitting the bill.
		String matchResult = expenseResult.getJSONObject("matchResult") == null ? "" : expenseResult.getJSONObject("matchResult").toJSONString();
		returnParams.put("expenseResult", matchResult);
		if (StringUtils.isNotEmpty(matchResult)){
			returnParams.put("success", "0");
		}else {
			// The bill is opened through the entity's "_mob" form, e.g. "er_dailyreimbursebill"
			// becomes "er_dailyreimbursebill_mob".
			IFormView view = ErAIUtils.getView(entityId + "_mob");
			IDataModel model = ErAIUtils.getModel(view, Long.parseLong(billId));

			// Whether invoice rows already exist is handed to setBillFieldValue with billParam
			// before the model's data entity is submitted.
			boolean invoiceEntry = model.getEntryRowCount("invoiceentry") > 0;
			setBillFieldValue(invoiceEntry, model, billParam);
			Map<String, Object> resultMap = ErAIUtils.executeOperate(entityId, model.getDataEntity(true), "submit", true, OperateOption.create());
			// billInfo is built only after a successful submit, from the "billId" the operation
			// returns.
			if (resultMap.get("success") != null && (Boolean) resultMap.get("success")) {
				JSONObject bill = ErAIUtils.buildReimburseBillInfo(entityId, Long.valueOf((String) resultMap.get("billId")));
				returnParams.put("billInfo", bill.toJSONString());
			}
			returnParams.put("errorMsg", (String) resultMap.get("errorMsg"));
			returnParams.put("success", ((Boolean) resultMap.get("success")) ? "1" : "0");
		}
		// Both keys are defaulted to empty so callers receive them on the match-result path too.
		returnParams.put("billInfo", returnParams.getOrDefault("billInfo", ""));
		returnParams.put("errorMsg", returnParams.getOrDefault("errorMsg", ""));
		return returnParams;
	}
}
