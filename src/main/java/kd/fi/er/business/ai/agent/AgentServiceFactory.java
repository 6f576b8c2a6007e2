/*
 * Maps an agent number to a new IAgentService instance on each call. The flight, hotel and train
 * search numbers map to their search agents only while the ai.h5.language setting is absent. Once
 * it has a value, those numbers fall through to DefaultAgent, while suggest and the booking
 * numbers are matched either way. Unknown numbers also go to DefaultAgent, which receives the
 * number itself.
 */
package kd.fi.er.business.ai.agent;

import kd.fi.er.business.ai.agent.handle.DefaultAgent;
import kd.fi.er.business.ai.agent.handle.FlightBackBookAgent;
import kd.fi.er.business.ai.agent.handle.FlightBackSearchAgent;
import kd.fi.er.business.ai.agent.handle.FlightGoBookAgent;
import kd.fi.er.business.ai.agent.handle.FlightGoSearchAgent;
import kd.fi.er.business.ai.agent.handle.HotelBookAgent;
import kd.fi.er.business.ai.agent.handle.HotelSearchAgent;
import kd.fi.er.business.ai.agent.handle.SuggestSearchAgent;
import kd.fi.er.business.ai.agent.handle.TrainGoBookAgent;
import kd.fi.er.business.ai.agent.handle.TrainGoSearchAgent;
import kd.fi.er.business.ai.common.AgentNumberEnum;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * @Desc Agent工厂类
 **/
public class AgentServiceFactory {

    /**
     * 根据agent编号创建对应的Agent服务
     *
     * @param agentNumber agent编号
     * @return Agent服务
     */
    public static IAgentService createService(String agentNumber) {

        IAgentService service = null;
        String language=ErStdConfig.get("ai.h5.language");
        boolean mockBooking=false;
        // Only whether the setting exists is checked, not its content.
        if(language!=null) {
            mockBooking=true;
        }
        //单程机票查询
        if (!mockBooking && AgentNumberEnum.FLIGHTGO.getSearch().equals(agentNumber)) {
            service = new FlightGoSearchAgent();
        } else if (!mockBooking && AgentNumberEnum.FLIGHTBACK.getSearch().equals(agentNumber)) {//往返机票查询
            service = new FlightBackSearchAgent();
        } else if (!mockBooking && AgentNumberEnum.HOTEL.getSearch().equals(agentNumber)) {//酒店查询
            service = new HotelSearchAgent();
        } else if (!mockBooking && AgentNumberEnum.TRAINGO.getSearch().equals(agentNumber)) {//火车查询
            service = new TrainGoSearchAgent();
        } else if ("suggest".equals(agentNumber)) {//下拉框查询
            service = new SuggestSearchAgent();
        } else if (AgentNumberEnum.HOTEL.getBook().equals(agentNumber)) {//酒店预订
            service = new HotelBookAgent();
        } else if (AgentNumberEnum.TRAINGO.getBook().equals(agentNumber)) {//火车预订
            service = new TrainGoBookAgent();
        } else if (AgentNumberEnum.FLIGHTGO.getBook().equals(agentNumber)) {//单程机票预订
            service = new FlightGoBookAgent();
        } else if (AgentNumberEnum.FLIGHTBACK.getBook().equals(agentNumber)) {
            service = new FlightBackBookAgent();
        } else {
            //其他类型后续交由默认Agent执行
            service = new DefaultAgent(agentNumber);
        }
        return service;
    }
}
