/*
 * Receives order status notifications for travel orders and passes each status to the AI assistant
 * session that recommended the order. doHandleAINotify runs verifyData and then doOperation.
 * doOperation accepts two payload shapes: a signed batch in "data" with a "method", or a single
 * order with "order_id" and "notify_type". Each recognised case sets a localized title and an
 * order status of "success" or "failure". getApiResult then finds the er_agent_recommendplan rows
 * for the order number and builds a card message. It pushes that message to the live assistant
 * view, or otherwise stores it in chat history. Every step writes into the one ApiResult that is
 * passed along.
 */
package kd.fi.er.business.trip.openapi.Handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.Pair;
import kd.fi.er.business.ai.common.AgentNumberEnum;
import kd.fi.er.business.trip.v2.utils.OpenApiSyncUtils;
import kd.fi.er.business.utils.ErAIUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public  class TripAINotifyHandler{

    private static final Logger logger = LoggerFactory.getLogger(TripAINotifyHandler.class);
    //差旅卡片状态返回
    public static final String ORDER_CARD_STATUS = "tripCardResult";

    public ApiResult doHandleAINotify(Map<String,Object> params){
        ApiResult result = verifyData(params);
        if (null != result) {
            return result;
        }
        result = doOperation(params);
        return result;
    }

    /**
     * Always returns null, so doHandleAINotify always continues to doOperation.
     */
    private  ApiResult verifyData(Map<String,Object> params){
        return null;
    }

    private  ApiResult doOperation( Map<String,Object> params){
        ApiResult result = new ApiResult();
        // The empty title is the sentinel checked near the end: any notify type or status that no
        // branch recognises leaves it empty and is rejected with 500. The status stays "failure"
        // unless a branch sets "success".
        String title ="";
        String orderStatus = "failure";
        // The batch path is taken only when both "method" and "data" are present; anything else
        // falls through to the single-order path below.
        if (null != params.get("method") && null != params.get("data")) {
            //开放服务鉴权
            OpenApiSyncUtils.verifySign(params, result);
            // verifySign reports its outcome through result, and that same result is returned
            // unchanged on failure.
            if (!result.getSuccess()) {
                return result;
            }
            JSONArray data = JSON.parseArray(params.get("data").toString());
            for (int i = 0; i < data.size(); i++) {
                JSONObject jsonObject = data.getJSONObject(i);
                String order_id = jsonObject.getString("ordernum");
                // A missing ordernum ends the whole batch with 500, but orders earlier in the
                // array have already been processed by getApiResult.
                if (order_id == null) {
                    //订单号为空
                    result.setSuccess(false);
                    result.setErrorCode("500");
                    result.setHttpStatus(500);
                    result.setMessage("ordernum is null");
                    return  result;
                }
                String notifytype = jsonObject.getString("notifytype");
                String errmsg = jsonObject.getString("errmsg");
                //出票成功
                if(notifytype.equals("ORDER_SUCCESS")){
                    orderStatus = "success";
                    title = ResManager.loadKDString("订单已出票。","ER-D-053247","fi-er-business",new Object[]{order_id});
                }else{
                    orderStatus = "failure";
                    title = ResManager.loadKDString("订单出票失败。","ER-D-611664","fi-er-business",new Object[]{order_id});
                }
                // The same result is shared by every order in the batch. getApiResult sets success
                // to false for an order with no plan and never sets it back, so one unmatched
                // order makes the batch reply report failure.
                getApiResult(order_id, result, orderStatus, title,errmsg);
            }
            return result;
        }
        if (params.get("order_id") == null) {
            //订单号为空
            result.setSuccess(false);
            result.setErrorCode("500");
            result.setHttpStatus(500);
            result.setMessage("order_id is null");
            return  result;
        }
        String order_id = params.get("order_id").toString();
        //订单状态变更通知type：
        //1出票通知 2提单成功通知 4确认通知 7、8取消 21预订失败
        String notifyType = params.get("notify_type").toString().replace("\"","");

        //通知无sign
        if(null == params.get("sign")){
            //仅处理出票通知
            if(!"1".equals(notifyType)){
                // Other notify types are acknowledged with 200 so they are not treated as errors.
                result.setSuccess(true);
                result.setErrorCode("200");
                result.setHttpStatus(200);
                return result;
            }
            String status = params.get("status").toString();
            if("2".equals(status) || "3".equals(status)){
                title = ResManager.loadKDString("订单已取消。","ER-D-637387","fi-er-business");
            }
            if("11".equals(status)){
                title = ResManager.loadKDString("订单已出票。","ER-D-053247","fi-er-business");
                orderStatus = "success";
            }
            if("12".equals(status)){
                title = ResManager.loadKDString("订单出票失败。","ER-D-611664","fi-er-business");
            }
        //通知有sign
        }else{
            // 不做开放服务鉴权，依据通知类型确定标题
            if("2".equals(notifyType)){
                title = ResManager.loadKDString("订单提交成功。","ER-D-030686","fi-er-business");
                orderStatus = "success";
            }
            if("4".equals(notifyType)){
                title = ResManager.loadKDString("订单商家已确认。","ER-D-483362","fi-er-business");
                orderStatus = "success";
            }
            if("7".equals(notifyType)||"8".equals(notifyType)){
                title = ResManager.loadKDString("订单已取消。","ER-D-637387","fi-er-business");
            }
            if("21".equals(notifyType)){
                title = ResManager.loadKDString("订单预订失败。","ER-D-574883","fi-er-business");
            }
        }
        if (title == null || title.isEmpty()) {
            logger.info("不在通知类型内：{}",JSON.toJSONString(params));
            result.setSuccess(false);
            result.setErrorCode("500");
            result.setMessage("not supported type");
            result.setHttpStatus(500);
            return result;
        }
        // The single-order path passes no error message.
        getApiResult(order_id, result, orderStatus, title,"");
        return result;
    }


    /**
     * Each queried row pairs one agent entry with one order entry of a plan whose order number
     * matches orderId. The session id always comes from the first row.
     */
    private void getApiResult(String orderId,ApiResult result,String orderStatus,String title,String errmsg) {
        //按订单号查询推荐方案，获取sessionid
        DynamicObjectCollection recommendplans = QueryServiceHelper.query("er_agent_recommendplan", "id,sessionid,entryentity.agentnumber,entryentity.agentvalue_tag,entryentity.id,orderentry.ordernum,orderentry.agententryid",
                new QFilter[]{new QFilter("orderentry.ordernum", "=", orderId)});
        // When no plan matches, only success and the message are set; the HTTP status and error
        // code are left untouched.
        if(null == recommendplans || recommendplans.isEmpty()){
            result.setSuccess(Boolean.FALSE);
            result.setMessage("not find order_id");
            return;
        }
        Pair<String, String> sessionPair = ErAIUtils.getIdentifytypeBySessionid(recommendplans.get(0).getString("sessionid"));
        String identifytype = sessionPair.getValue();
        // A message can only be pushed live when the session resolves to a non-blank identify type
        // and the current session still has that view open; otherwise the message is saved to chat
        // history.
        Boolean isSendMessage = StringUtils.isNotBlank(identifytype);
        for (DynamicObject dynamicObject : recommendplans) {
            String agentnumber = dynamicObject.getString("entryentity.agentnumber");
            String agentvalue_tag = dynamicObject.getString("entryentity.agentvalue_tag");
            Long entryentityid = dynamicObject.getLong("entryentity.id");
            Long orderentryagententryid = dynamicObject.getLong("orderentry.agententryid");
            for (AgentNumberEnum value : AgentNumberEnum.values()) {
                // A row matches only when its agent number equals the enum's book value and its
                // agent entry is the one the order entry points to. This pairs the order with the
                // agent that produced it.
                if(value.getBook().equals(agentnumber) && entryentityid.equals(orderentryagententryid)){
                    JSONObject message = new JSONObject();
                    //存入 agentvalue_tag 更新订单状态，根据订单号，找到所有的agentId，存入agentvalue_tag的状态字样
                    JSONObject jsonObject = JSON.parseObject(agentvalue_tag);
                    jsonObject.put("status",orderStatus);
                    message.put(value.getSearch(),jsonObject);
                    // The agent name is prefixed to the title.
                    message.put("title",value.getAgentName().get() + title);
                    message.put("errmsg",errmsg);
                    message.put("order_id",orderId);
                    if("failure".equals(orderStatus)){
                        //失败状态暂不做额外处理
                    }
                    JSONObject payLoad = new JSONObject();
                    payLoad.put("schemaId",String.valueOf(recommendplans.get(0).getString("sessionid")));
                    if (isSendMessage && SessionManager.getCurrent().existView(identifytype)){
                        ErAIUtils.sendMsgToErAssistant(identifytype,ORDER_CARD_STATUS,message,payLoad);
                    }else{
                        ErAIUtils.addOrderChatHistoryEntry(recommendplans.get(0).getString("sessionid"), message, payLoad);
                    }
                    // Only the HTTP status and error code are set here; the success flag keeps
                    // whatever value it already had.
                    result.setHttpStatus(200);
                    result.setErrorCode("200");
                    // The loop stops at the first matching enum constant for this row, while the
                    // outer loop goes on to the remaining rows.
                    break;
                }
            }
        }
    }

}
