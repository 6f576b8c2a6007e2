/*
 * For action "getBillProcessAciton", builds filters from the JSON "query_param" and loads up to
 * ten of the current user's newest bills of the named entity. It then pushes a checkbox card to
 * the assistant describing each bill's status and workflow progress. Bills in status A are
 * selectable, and at least one such bill adds a submit button. The card goes through
 * ErAIUtils.sendMsgToErAssistant, so the returned map carries only an empty process_msg. An
 * errorMsg is returned instead when no entity is given, nothing is found or anything throws. Other
 * actions get an empty map. Status rendering and form ids come from CosmicGetBillProcess.
 */
package kd.fi.er.business.ai.cosmic.action.billProcess;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.workflow.api.BizProcessStatus;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ErBillStatusEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * cosmic单据进度查询
 */
public class CosmicGetBillProcessAciton extends CosmicGetBillProcess implements IGPTAction {

	private static final Log logger = LogFactory.getLog(CosmicGetBillProcessAciton.class);

	/**
	 * Only this action name is handled; any other name returns the empty result map.
	 */
	private static final String GetBillProcessAciton = "getBillProcessAciton";

	@Override
	public Map<String, String> invokeAction(String action, Map<String, String> params) {
		logger.info("getBillProcessAciton action:{},params:{}", action, params);
		String chatSessionId = params.get("chatSessionId");
		Map<String, String> result = new HashMap<>(16);

		if (GetBillProcessAciton.equals(action)) {
			try {
				// query_param is a JSON object of bill field names plus "entity". Any exception
				// while reading or querying is caught below and returned as errorMsg.
				JSONObject queryParam = JSONObject.parseObject(params.get("query_param"));
				String entity = queryParam.getString("entity");

				if (StringUtils.isEmpty(entity)) {
					result.put("errorMsg", ResManager.loadKDString("请指明单据类型：例如出差申请单。", "ER-P-433004", "fi-er-business", new Object[0]));
					return result;
				}

				List<QFilter> qFilters = new ArrayList<>(10);
				long currUserId = RequestContext.get().getCurrUserId();
				// Limits results to bills the user applied for or created. Any "applier" key in
				// query_param is ignored below, so this stays the only applier condition.
				qFilters.add(new QFilter("applier", "=", currUserId).or("creator", "=", currUserId));
				// A value must have exactly the "yyyy-MM-dd HH:mm:ss" shape to be treated as a
				// date or time range.
				String timePattern = "(\\d{4})-(\\d{2})-(\\d{2}) (\\d{2}):(\\d{2}):(\\d{2})";
				Pattern pattern = Pattern.compile(timePattern);
				// Empty values and the entity key are skipped, and description becomes a like
				// match. billno becomes an in-list, so "A1,A2" gives billno in [A1, A2]. A date or
				// time key with a matching value becomes a range paired with its "<key>End" value.
				// Everything else is an equality filter.
				queryParam.forEach((k, v) -> {
					if (ObjectUtils.isEmpty(v)) {
						return;
					}
					if ("entity".equals(k) || "applier".equals(k)) {
						return;
					}
					if ("description".equals(k)) {
						qFilters.add(new QFilter(k, "like", "%" + v + "%"));
					} else if ("billno".equals(k)) {
						qFilters.add(new QFilter(k, "in", ((String) v).split(",")));
					} else if ((k.endsWith("date") || k.endsWith("time")) && pattern.matcher(v.toString()).matches()) {
						setDateFilter(k, v.toString(), queryParam.getString(k + "End"), qFilters);
					} else if ((k.endsWith("dateEnd") || k.endsWith("timeEnd")) && pattern.matcher(v.toString()).matches()) {
						// 结束日期已随对应的开始日期一起处理
					} else {
						qFilters.add(new QFilter(k, "=", v));
					}
				});
				logger.info("getBillProcessAciton filter:{}", qFilters);

				// billkind is fetched only for trip reimbursement bills, because
				// getMobBillFormName reads it only for that entity.
				String selectProperties = "er_tripreimbursebill".equals(entity) ? "id,billno,billstatus,bizdate,description,billkind" : "id,billno,billstatus,bizdate,description";
				// Results are sorted newest first by createtime and capped at 10; the card title
				// later depends on whether exactly 10 came back.
				DynamicObject[] bills = BusinessDataServiceHelper.load(entity, selectProperties, qFilters.toArray(new QFilter[0]), "createtime desc", 10);
				if (bills == null || bills.length < 1) {
					result.put("errorMsg", ResManager.loadKDString("没有查询到有效单据信息。", "ER-P-161345", "fi-er-business", new Object[0]));
					return result;
				}
				JSONObject checkbox = new JSONObject();
				checkbox.put("returnType", "getBillProcessSubmit");
				JSONArray options = new JSONArray();
				// Ids are turned into strings for one batched workflow lookup, and the returned
				// map is keyed by those same strings.
				String[] billIds = Arrays.stream(bills).map(bill -> Long.valueOf(bill.getLong("id")).toString()).distinct().toArray(String[]::new);
				Map<String, List<BizProcessStatus>> bizProcessStatus = WorkflowServiceHelper.getBizProcessStatus(billIds);
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				int onlySaveNum = 0;
				for (DynamicObject bill : bills) {
					JSONObject option = new JSONObject();
					String id = Long.valueOf(bill.getLong("id")).toString();
					option.put("id", id);
					ErBillStatusEnum billstatus = ErBillStatusEnum.getEnum(bill.getString("billstatus"));
					// Only saved bills (status A) can be ticked, and all others are shown
					// disabled. onlySaveNum counts the tickable ones to decide on the submit
					// button.
					boolean notSaveStatus = billstatus != ErBillStatusEnum.A;
					option.put("disabled", notSaveStatus);
					if (!notSaveStatus) {
						onlySaveNum++;
					}
					JSONObject extra = new JSONObject();
					extra.put("entity", entity);
					extra.put("id", id);
					extra.put("billno", bill.getString("billno"));
					option.put("extra", extra);
					option.put("formName", ResManager.loadKDString("单据编号", "EM-P-601787", "fi-er-business", new Object[0]));
					option.put("formNo", bill.getString("billno"));
					// 构造一个动态表单的路由url
					String reqUrl = String.format("#/form/%s?pkId=%s", getMobBillFormName(entity, bill), ErCommonUtils.getPk(bill));
					option.put("formUrl", reqUrl);
					JSONArray content = new JSONArray();
					// The description and application-date rows are added only when the entity
					// defines those properties; the status row is always added.
					if (bill.getDataEntityType().getProperties().get("description") != null) {
						JSONObject description = new JSONObject();
						description.put("name", ResManager.loadKDString("事由", "EM-P-164717", "fi-er-business", new Object[0]));
						description.put("value", bill.getString("description"));
						content.add(description);
					}
					// 获取单据状态，根据枚举转换
					JSONObject billStatus = new JSONObject();
					billStatus.put("name", ResManager.loadKDString("单据状态", "EM-P-704336", "fi-er-business", new Object[0]));
					billStatus.put("value", getBillStatusString(billstatus));
					content.add(billStatus);
					if (bill.getDataEntityType().getProperties().get("bizdate") != null) {
						JSONObject bizdate = new JSONObject();
						bizdate.put("name", ResManager.loadKDString("申请日期", "EM-P-612254", "fi-er-business", new Object[0]));
						bizdate.put("value", dateFormat.format(bill.getDate("bizdate")));
						content.add(bizdate);
					}

					// Bills with workflow entries get current-node and participant rows. Each row
					// joins all processes with ";" and trims the trailing separator, so nodes X
					// and Y give "X;Y".
					List<BizProcessStatus> biz = bizProcessStatus.get(id);
					if (CollectionUtils.isNotEmpty(biz)) {
						// 获取当前节点名称
						JSONObject currentNodeName = new JSONObject();
						currentNodeName.put("name", ResManager.loadKDString("当前节点", "EM-P-011723", "fi-er-business", new Object[0]));
						// 参与人
						JSONObject participantName = new JSONObject();
						participantName.put("name", ResManager.loadKDString("参与人", "EM-P-106023", "fi-er-business", new Object[0]));
						StringBuilder nodeName = new StringBuilder();
						StringBuilder partName = new StringBuilder();
						for (BizProcessStatus process : biz) {
							nodeName.append(process.getCurrentNodeName()).append(";");
							partName.append(process.getParticipantName()).append(";");
						}
						if (nodeName.length() > 0) {
							nodeName.deleteCharAt(nodeName.length() - 1);
						}
						if (partName.length() > 0) {
							partName.deleteCharAt(partName.length() - 1);
						}
						currentNodeName.put("value", nodeName.toString());
						participantName.put("value", partName.toString());
						content.add(currentNodeName);
						content.add(participantName);
					}
					option.put("content", content);
					options.add(option);
				}
				checkbox.put("option", options);
				JSONObject message = new JSONObject();
				// The "latest ten only" title is shown exactly when 10 bills were loaded, because
				// the load is capped at that count.
				message.put("title", bills.length == 10 ? ResManager.loadKDString("为您查询到以下单据进度信息（只展示最近十条）。", "EM-P-087116", "fi-er-business", new Object[0]) : ResManager.loadKDString("为您查询到以下单据进度信息。", "EM-P-848726", "fi-er-business", new Object[0]));
				message.put("checkbox", checkbox);
				// The confirm button appears only when at least one bill is still in saved status
				// and can be submitted.
				if (onlySaveNum > 0) {
					JSONObject confirm = new JSONObject();
					confirm.put("text", ResManager.loadKDString("提交", "EM-P-207433", "fi-er-business", new Object[0]));
					message.put("confirm", confirm);
				}
				logger.info("getBillProcessAciton message:{}", message);
				// The assistant identify type is read from app cache "er" under "ErAI" plus the
				// chat session id.
				String identifytype = AppCache.get("er").get("ErAI" + chatSessionId, String.class);
				ErAIUtils.sendMsgToErAssistant(identifytype, "checkboxCard", message, new JSONObject());
				Map<String, Map<String, Object>> process_msg = new HashMap<>(3);
				// The card has already been sent to the assistant, so only an empty process_msg
				// JSON is returned.
				result.put("process_msg", SerializationUtils.toJsonString(process_msg));
				return result;
			} catch (Exception e) {
				logger.error("errorMsg", e);
				result.put("errorMsg", e.getMessage());
				return result;
			}
		}
		return result;
	}

	/**
	 * An empty start adds no filter. A start without an end becomes an equality filter. With both,
	 * the filter is an inclusive range from start to end. Both values are converted through
	 * TripCommonUtil.convertToDate.
	 */
	public void setDateFilter(String field, String start, String end, List<QFilter> qFilters) {
		if (StringUtils.isEmpty(start)) {
			return;
		}
		if (StringUtils.isEmpty(end)) {
			qFilters.add(new QFilter(field, "=", TripCommonUtil.convertToDate(start)));
		} else {
			qFilters.add(new QFilter(field, ">=", TripCommonUtil.convertToDate(start)).and(new QFilter(field, "<=", TripCommonUtil.convertToDate(end))));
		}
	}
}
