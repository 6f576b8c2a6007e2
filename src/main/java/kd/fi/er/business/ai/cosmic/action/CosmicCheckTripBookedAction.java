/*
 * Tells whether a travel application has already been booked by the given agent, so that a second
 * booking can be refused. invokeAction parses billId and calls check. A non-blank message from
 * check becomes errorCode "1000001" plus errorMsg; an empty map means booking may go ahead. check
 * reads the agent recommend-plan rows of the bill and looks for a booked entry with the same agent
 * number.
 */
package kd.fi.er.business.ai.cosmic.action;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.ai.agent.BookCardService;
import kd.fi.er.business.ai.common.AgentNumberEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 检查申请单是否已经预订
 **/
public class CosmicCheckTripBookedAction implements IGPTAction{

    private static final Log logger = LogFactory.getLog(CosmicCheckTripBookedAction.class);
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        // A missing or non-numeric billId throws NumberFormatException here, before any query
        // runs.
        Long billId = Long.valueOf(params.get("billId"));
        String agentNumber = params.get("agentNumber");
        Map<String, String> returnParams = new HashMap<>();
        String resultStr = check(billId,agentNumber);
        if (StringUtils.isNotBlank(resultStr)) {
            returnParams.put("errorCode", BookCardService.REPEAT_BOOKING);
            returnParams.put("errorMsg", resultStr);
        }
        logger.info("CosmicCheckTripBookedAction.returnParams"+JSON.toJSONString(returnParams));
        return returnParams;
    }
    /**
     * 申请单已被该智能体预订时返回提示信息，否则返回null
     */
    public static  String check(Long billId, String agentNumber){
        DynamicObjectCollection recommendplans = QueryServiceHelper.query(
                "er_agent_recommendplan",
                "id,orderentry.agententryid,entryentity.id,entryentity.agentnumber,entryentity.isbook",
                new QFilter[] { new QFilter("billid", "=", billId) });
        // A bill with no recommend plan counts as not booked.
        if (null == recommendplans || recommendplans.isEmpty()) {
            return null;
        }
        String agentName = "";
        // The display name is found by matching either the booking number or the search number of
        // each enum value; the last match wins, and the name stays "" when nothing matches.
        for (AgentNumberEnum value : AgentNumberEnum.values()) {
            if(value.getBook().equals(agentNumber)||value.getSearch().equals(agentNumber)){
                agentName = value.getAgentName().get();
            }
        }
        for(DynamicObject recommendplan : recommendplans) {
            String agentnumber = recommendplan.getString("entryentity.agentnumber");
            boolean isbook = recommendplan.getBoolean("entryentity.isbook");
            // Only an exact agent-number match with isbook true blocks a booking, and the first
            // such row ends the loop.
            if(null != agentnumber && agentnumber.equals(agentNumber)&&isbook){
                return ResManager.loadKDString("申请单已预订%s，不支持再次预订。", "CosmicCheckTripBookedAction_id", "fi-er-business",agentName);
            }
        }
        return null;
    }
}
