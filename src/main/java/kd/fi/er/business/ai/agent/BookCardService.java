/*
 * Turns a recommended trip plan into a booking status card and pushes it to the assistant
 * conversation. sendCard acts only on plans whose schemetype is tripCard. It resolves the identify
 * type from the plan's session id, builds the content with constructContent and sends it as a
 * bookCard message. constructContent walks the plan entries and keeps those whose agent number is
 * a booking number of AgentNumberEnum and, when an agents filter is given, is listed in it. Each
 * kept entry becomes an order with a running id, a name and a status taken from the entry status
 * or from an error recorded in the plan's extra info.
 */
package kd.fi.er.business.ai.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.Pair;
import kd.fi.er.business.ai.agent.bean.RecommendPlanBean;
import kd.fi.er.business.ai.common.AgentNumberEnum;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErAIUtils;

public class BookCardService {

    private static Log logger= LogFactory.getLog(BookCardService.class);
    private static final String BOOKCARD="bookCard";
    private static final String TRIPCARD="tripCard";

    /**
     * Order status written for an entry that was booked successfully.
     */
    public static final String ENTRY_STATUS_BOOK="booking";
    /**
     * Entry status codes of plan rows: 1 marks a submitted booking and 2 a failed one.
     */
    public static final String ENTRY_STATUS_SUCCESS="1";

    public static final String ENTRY_STATUS_ERROR="2";

    public static final String REPEAT_BOOKING="1000001";

    /**
     * 卡片处理
     */
    public boolean sendCard(RecommendPlanBean plan, String[] agents) {
        if(plan==null){
            return false;
        }
        String schemetype = plan.getSchemetype();
        if(TRIPCARD.equals(schemetype)) {//推送消息卡片

            // Any failure while resolving the session, building the content or sending is logged
            // and ends with false.
            try {
                //通过sessionId获取identifytype
                Pair<String, String> sessionPair = ErAIUtils.getIdentifytypeBySessionid(plan.getSessionId());
                String identifytype = sessionPair.getValue();
                //重新构造消息内容
                JSONObject content = constructContent(plan, agents);
                //调用推送消息
                ErAIUtils.sendBookMsgToErAssistant(identifytype, BOOKCARD, content);
                return true;
            }catch (Exception e){
                logger.error("Failed to send card:",e);
                return false;
            }
        }
        return false;
    }

    /**
     * 构造推送content
     */
    private JSONObject constructContent(RecommendPlanBean plan, String[] agents) {
        JSONObject conmtent=new JSONObject();
        List<RecommendPlanBean.Entry> entryList = plan.getEntryList();
        JSONArray orderList=new JSONArray();
        // Running order id starting at 1. It advances only when an order is added, so ids stay
        // consecutive across skipped entries.
        int i=1;
        for(RecommendPlanBean.Entry entry:entryList){
            // A null agents array means no filter; otherwise the entry's number must equal one of
            // the given numbers. For example, passing only the hotel booking number drops train
            // and flight entries.
            if (null != agents && Arrays.stream(agents).noneMatch(v -> v.equals(entry.getAgentnumber()))) {
                continue;
            }
            // Only entries whose number equals some enum value's booking number produce an order;
            // search numbers and unknown numbers are skipped.
            for(AgentNumberEnum value:AgentNumberEnum.values()){
                if(entry.getAgentnumber().equals(value.getBook())){
                    JSONObject order=new JSONObject();
                    String entrystatus=entry.getEntrystatus();
                    // agentvalue is parsed as JSON for every matched entry; its date, begin.time,
                    // url, icon and errorMsg fields feed the order.
                    JSONObject jsonObject = JSON.parseObject(entry.getAgentvalue());
                    if(null!=plan.getExtInfoMap()) {
                        Map<String, Object> extInfoMap = plan.getExtInfoMap();
                        // An error recorded under this agent number in extInfoMap takes
                        // precedence. The order is added as an error with that message, and the
                        // status handling below is skipped, so no type is set.
                        if (null != extInfoMap.get(entry.getAgentnumber())) {
                            order.put("statusStr",value.getAgentName().get() + ": " + ((JSONObject) extInfoMap.get(entry.getAgentnumber())).getString("errorMsg"));
                            order.put("status","error");
                            order.put("id",i);
                            order.put("name",value.getAgentName().get());
                            orderList.add(order);
                            i++;
                            continue;
                        }
                    }
                    if (entrystatus.equals(ENTRY_STATUS_SUCCESS)){ // 成功
                        order.put("statusStr",ErAIUtils.multiLanguageAgent(ResManager.loadKDString("订单已经提交，待出票。","er_ai_text_36", "fi-er-business")));
                        order.put("status",ENTRY_STATUS_BOOK);
                        String date = "";
                        if(entry.getAgentnumber().equals(AgentNumberEnum.HOTEL.getBook())){//酒店日期
                            date = "checkin_date";
                        } else {
                            date = "date";
                        }
                        order.put("date",jsonObject.getString(date));
                        String time = "";
                        // Only non-hotel entries read a time, from the begin object when present;
                        // otherwise time stays empty.
                        if(!entry.getAgentnumber().equals(AgentNumberEnum.HOTEL.getBook())){ //非酒店时间
                            JSONObject begin = jsonObject.getJSONObject("begin");
                            if(null != begin){
                                time = begin.getString("time");
                            }
                        }
                        order.put("time",time);
                    }
                    // A failed entry carrying a url is treated as needing identity verification
                    // first and gets an auth link and icon; otherwise the agent's errorMsg is
                    // shown.
                    if(entrystatus.equals(ENTRY_STATUS_ERROR)){
                        if(null!=jsonObject.get("url")){
                            order.put("authUrl", jsonObject.getString("url"));
                            order.put("auth", "true");
                            order.put("icon", jsonObject.getString("icon"));
                            order.put("describe", ResManager.loadKDString("由于火车预订需要认证身份，请您前往泛嘉填写12306账号信息以及进行安全认证，认证之后系统将自动提交订单。", "ER-D-744120", "fi-er-business"));
                            order.put("statusStr", ResManager.loadKDString("请先进行火车票实名认证。", "ER-D-153825", "fi-er-business"));
                        }
                        else{
                            order.put("statusStr",(value.getAgentName().get() + ": " + jsonObject.getString("errorMsg")));
                        }
                        order.put("status","error");
                    }
                    // Set for every matched entry whatever its status, so an entry whose status is
                    // neither 1 nor 2 still yields an order, just without status or statusStr.
                    order.put("id",i);
                    order.put("name",value.getAgentName().get());
                    order.put("type",value.getBook());
                    order.putIfAbsent("date", TripCommonUtil.DateToStr(new Date()));
                    orderList.add(order);
                    i++;
                }
            }
        }
        // The plan title and a fixed status of end complete the content.
        conmtent.put("orderList",orderList);
        conmtent.put("title",plan.getTitle());
        conmtent.put("status","end");
        return conmtent;
    }

}
