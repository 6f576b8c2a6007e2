/*
 * Builds the recommendation card for a plan and sends it to the assistant session. sendCard acts
 * only on the tripCard scheme type and resolves the session's identify type. The payload holds the
 * plan id. The message holds each successful entry's parsed value keyed by agent number, plus the
 * title and an optional booking button. When the action cache flag isConfirmBooking is true, a
 * fixed text message is then appended to the same session.
 */
package kd.fi.er.business.ai.agent;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.Pair;
import kd.fi.er.business.ai.agent.bean.RecommendPlanBean;
import kd.fi.er.business.ai.common.AgentNumberEnum;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErAIUtils;

public class ReCommandCardService {

    private static Log logger = LogFactory.getLog(ReCommandCardService.class);
    /**
     * The only scheme type for which sendCard sends anything.
     */
    private static final String TRIPCARD  = "tripCard";
    /**
     * 成功
     */
    public static final String ENTRY_STATUS_SUCCESS = "1";
    /**
     * 失败
     */
    public static final String ENTRY_STATUS_ERROR = "2";

    public boolean sendCard(RecommendPlanBean plan){
        if(plan == null){
            return false;
        }
        String schemetype = plan.getSchemetype();
        //目前只支持卡片类型 tripCard
        if(TRIPCARD.equals(schemetype)){
            // Any failure while building or sending is logged, and sendCard returns false.
            try{

                //sessionId获取identifytype
                Pair<String, String> sessionPair = ErAIUtils.getIdentifytypeBySessionid(plan.getSessionId());
                String identifytype = sessionPair.getValue();

                //组装卡片参数构造
                JSONObject payLoad = constructPayload(plan);
                //组装卡片的消息体
                JSONObject message = constructMessage(plan);
                ErAIUtils.sendMsgToErAssistant(identifytype, schemetype, message, payLoad);
                // Read from the per-action cache, so the flag must have been set earlier in the
                // same action; a missing or non-Boolean value skips the extra message.
                Object o = ActionLocalCache.get().get("isConfirmBooking");
                if (o instanceof Boolean && (Boolean) o) {
                    String str = "<b>Clothing Suggestions</b><br/>" +
                            "• As the weather is hot and humid, it is recommended to wear lightweight, breathable short-sleeved clothing (cotton or quick-dry fabric), paired with a thin jacket (for air-conditioned indoor environments).<br/><br/>" +
                            "<b>Transportation Tips</b><br/>" +
                            "•Airport Express: Fast but relatively expensive (around HKD 115), suitable for business travelers in a hurry.<br/>" +
                            "•Taxi: Higher cost, and delays may occur due to weather conditions. Advance planning is recommended.<br/><br/>" +
                            "<b>Gentle Reminder</b><br/>" +
                            "• Ensure you have all required business documents and electronic devices for a seamless journey.";
                    ErAIUtils.sendMsgToErAssistant(identifytype, "append", str, payLoad);
                }
                return true;
            }catch(Exception e){
                logger.error("Failed to send card:",e);
                return false;
            }
        }
        return false;
    }

    private JSONObject constructPayload(RecommendPlanBean plan) {

        JSONObject payLoad = new JSONObject();
        //计划方案ID
        payLoad.put("schemaId", String.valueOf(plan.getFid()));

        return payLoad;
    }

    private JSONObject constructMessage(RecommendPlanBean plan) {
        JSONObject message = new JSONObject();
        for (RecommendPlanBean.Entry entry : plan.getEntryList()){
            // Only entries with status "1" are shown, so failed agents are left out of the card.
            if("1".equals(entry.getEntrystatus())){
                // If an entry's value cannot be parsed, that entry is left out and the remaining
                // entries are still added.
                try{
                    for(AgentNumberEnum value: AgentNumberEnum.values()){
                        // An entry is included only when its agent number equals the search value
                        // of some AgentNumberEnum constant; its stored JSON text is parsed back
                        // into an object.
                        if(entry.getAgentnumber().equals(value.getSearch())){
                            message.put(entry.getAgentnumber(), JSONObject.parse(entry.getAgentvalue()));
                        }
                    }
                }catch(Exception ex){
                }
            }
        }
        //标题
        message.put("title",plan.getTitle());
        //按钮
        if(plan.getNeedConfirm()){
            // needConfirm is false in booking mode, so only recommendation cards get this
            // localized booking button.
            JSONObject confirm = new JSONObject();
            confirm.put("text", ErAIUtils.multiLanguageAgent( ResManager.loadKDString("预订", "er_ai_text_22", "fi-er-business", new Object[0])));
            message.put("confirm",confirm);
        }
        return message;
    }
}
