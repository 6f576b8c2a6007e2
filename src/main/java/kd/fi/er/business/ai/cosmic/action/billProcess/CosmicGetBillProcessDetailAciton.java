/*
 * Loads one expense bill by entity and bill number, shows its progress to the user as a checkbox
 * card pushed to the chat assistant, and returns the raw workflow records. Only bills whose
 * applier or creator is the current user are matched. The card holds the bill status, the business
 * date when the entity has one, and one line per workflow node with its assignee and whether it
 * ran. Only a bill in status A gets an enabled option and a submit button. Missing input, no match
 * or any exception returns just "errorMsg"; success returns "detail_msg" with the bill number and
 * the process records.
 */
package kd.fi.er.business.ai.cosmic.action.billProcess;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ErBillStatusEnum;

import org.apache.commons.lang3.StringUtils;

/* @description : 查询单据详情
 *
 */
public class CosmicGetBillProcessDetailAciton extends CosmicGetBillProcess implements IGPTAction {
    private static final Log logger = LogFactory.getLog(CosmicGetBillProcessDetailAciton.class);
    /**
     * Action name this class answers to; any other action gets an empty map back.
     */
    private static final String GetBillProcessDetailAciton = "getBillProcessDetailAciton";

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        logger.info(GetBillProcessDetailAciton + " action:{},params:{}", action, params);
        Map<String, String> result = new HashMap<>(16);
        if (GetBillProcessDetailAciton.equals(action)) {
            try {
                String entity = params.get("entity");
                // Entity is checked before the bill number, so when both are missing only the
                // entity message is returned.
                if (StringUtils.isEmpty(entity)) {
                    result.put("errorMsg", ResManager.loadKDString("请指明单据类型：例如出差申请单。", "ER-P-433004", "fi-er-business"));
                    return result;
                }
                String billno = params.get("billno");
                if (StringUtils.isEmpty(billno)) {
                    result.put("errorMsg", ResManager.loadKDString("请指明单据编号。", "ER-P-300626", "fi-er-business"));
                    return result;
                }
                List<QFilter> qFilters = new ArrayList<>(10);
                qFilters.add(new QFilter("billno", "=", billno));
                long currUserId = RequestContext.get().getCurrUserId();
                // Limits the match to bills the current user applied for or created, so a bill
                // with the same number belonging to someone else is reported as not found.
                qFilters.add(new QFilter("applier", "=", currUserId).or("creator", "=", currUserId));
                logger.info("getBillProcessAciton filter:{}", qFilters);
                String selectProperties = "er_tripreimbursebill".equals(entity) ? "id,billno,billstatus,bizdate,billkind"
                        : "id,billno,billstatus,bizdate";
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(entity, selectProperties, qFilters.toArray(new QFilter[0]));
                if (null != bill) {
                    JSONObject checkbox = new JSONObject();
                    checkbox.put("returnType", "getBillProcessSubmit");
                    JSONArray options = new JSONArray();
                    JSONObject option = new JSONObject();
                    // The id as a string is reused for the option, the extra block and the
                    // workflow record lookup below.
                    String id = bill.getLong("id") + "";
                    option.put("id", id);
                    ErBillStatusEnum billstatus = ErBillStatusEnum.getEnum(bill.getString("billstatus"));
                    // Only status A keeps the option selectable; every other status disables it
                    // and also suppresses the confirm button added further down.
                    boolean notSaveStatus = billstatus != ErBillStatusEnum.A;
                    option.put("disabled", notSaveStatus);
                    JSONObject extra = new JSONObject();
                    extra.put("entity", entity);
                    extra.put("id", id);
                    extra.put("billno", bill.getString("billno"));
                    option.put("extra", extra);
                    option.put("formName", ResManager.loadKDString("单据编号", "EM-P-601787", "fi-er-business"));
                    option.put("formNo", bill.getString("billno"));
                    // 追踪卡片跳转PC | 移动端
                    String reqUrl = String.format("#/form/%s?pkId=%s", this.getMobBillFormName(entity, bill), ErCommonUtils.getPk(bill));
                    option.put("formUrl", reqUrl);
                    JSONArray content = new JSONArray();
                    JSONObject billStatus = new JSONObject();
                    billStatus.put("name", ResManager.loadKDString("单据状态", "EM-P-704336", "fi-er-business"));
                    billStatus.put("value", getBillStatusString(billstatus));
                    content.add(billStatus);
                    // The date row is added only if the loaded entity type declares a bizdate
                    // property; it is formatted as yyyy-MM-dd.
                    if (null != bill.getDataEntityType().getProperties().get("bizdate")) {
                        JSONObject bizdate = new JSONObject();
                        bizdate.put("name", ResManager.loadKDString("申请日期", "EM-P-612254", "fi-er-business"));
                        java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd");
                        bizdate.put("value", dateFormat.format(bill.getDate("bizdate")));
                        content.add(bizdate);
                    }
                    // Each record is a map read below through the keys nodeName, assignee,
                    // assigneeName and executed.
                    List<Map<String, Object>> processDetail = WorkflowServiceHelper.getProcessWindowRecords(id);
                    JSONObject nodeName = new JSONObject();
                    nodeName.put("name", ResManager.loadKDString("节点详情", "EM-P-441742", "fi-er-business"));
                    StringBuilder nodeValue = new StringBuilder();
                    for (Map<String, Object> node : processDetail) {
                        String assigneeName = (String) node.get("assigneeName");
                        // A null or empty assignee list, or a blank name, shows the "no
                        // participant" label in place of the name.
                        if (null == node.get("assignee") || ((List) node.get("assignee")).size() == 0 || StringUtils.isEmpty(assigneeName)) {
                            assigneeName = ResManager.loadKDString("无参与人", "EM-P-411023", "fi-er-business");
                        }
                        // Produces one line per node, e.g. "Approval -> X -> executed;\n";
                        // executed is unboxed from a Boolean, so a null there throws and ends in
                        // the catch below.
                        nodeValue.append(node.get("nodeName"))
                                .append(" -> ")
                                .append(assigneeName)
                                .append(" -> ")
                                .append(((Boolean) node.get("executed")) ? ResManager.loadKDString("已执行", "EM-P-237142", "fi-er-business") : ResManager.loadKDString("未执行", "EM-P-412714", "fi-er-business"))
                                .append(";").append("\n");
                    }
                    // Removes the character just before the final newline, the last ";", so "A ->
                    // B -> executed;\n" ends as "A -> B -> executed\n". An empty record list
                    // leaves the builder empty and the removal is skipped.
                    if (nodeValue.length() >= 2) {
                        nodeValue.deleteCharAt(nodeValue.length() - 2);
                    }
                    nodeName.put("value", nodeValue.toString());
                    content.add(nodeName);
                    option.put("content", content);
                    options.add(option);
                    checkbox.put("option", options);

                    JSONObject message = new JSONObject();
                    message.put("title", ResManager.loadKDString("为您查询到以下单据进度信息。", "EM-P-848726", "fi-er-business"));
                    message.put("checkbox", checkbox);

                    // The submit button is offered only for a bill in status A.
                    if (!notSaveStatus) {
                        JSONObject confirm = new JSONObject();
                        confirm.put("text", ResManager.loadKDString("提交", "EM-P-207433", "fi-er-business"));
                        message.put("confirm", confirm);
                    }
                    logger.info("getBillProcessAciton message:{}", message);
                    // 发送消息到聊天小助手
                    String chatSessionId = params.get("chatSessionId");
                    // The assistant identify type is read from the "er" app cache under "ErAI"
                    // plus the chat session id and passed on when sending the card.
                    String identifytype = AppCache.get("er").get("ErAI" + chatSessionId, String.class);
                    ErAIUtils.sendMsgToErAssistant(identifytype, "checkboxCard", message, new JSONObject());
                    Map<String, Object> detail_msg = new HashMap<>(4);
                    detail_msg.put("billno", bill.getString("billno"));
                    detail_msg.put("processDetail", processDetail);
                    logger.info(GetBillProcessDetailAciton + " processDetail:{}", processDetail);
                    // The caller gets the bill number and the unformatted workflow records as one
                    // JSON string, separate from the card sent to the assistant.
                    result.put("detail_msg", SerializationUtils.toJsonString(detail_msg));
                } else {
                    result.put("errorMsg", ResManager.loadKDString("没有查询到有效单据信息。", "ER-P-161345", "fi-er-business"));
                }
            } catch (Exception e) {
                logger.error("errorMsg", e);
                result.put("errorMsg", ResManager.loadKDString("没有查询到有效单据信息。", "ER-P-161345", "fi-er-business"));
            }
        }
        return result;
    }


}
