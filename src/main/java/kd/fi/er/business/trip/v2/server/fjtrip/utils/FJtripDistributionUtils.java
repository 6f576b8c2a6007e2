/*
 * Builds train search and booking requests for a trip request bill or for AI prompt output, calls
 * a field-mapped service, and reshapes the replies into what an AI service expects. The usual path
 * starts with getReqBill, which loads the bill or allows a fallback to prompt_output.
 * generateTrainSearchParams then fills stations and dates, getFieldMapResult invokes the service
 * and extracts the first response object, and cleanTrainSearch keeps only seats allowed by the
 * user's travel standard. For booking, generateTrainSubmitParams writes Trips.[0] keys before the
 * invoke, and cleanTrainSubmitNew turns the reply into info. The methods share state only through
 * the caller's params and returnParams maps, which they mutate and in which failures appear under
 * errorMsg.
 */
package kd.fi.er.business.trip.v2.server.fjtrip.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.er.business.ai.common.AgentNumberEnum;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

public class FJtripDistributionUtils {
    /**
     * Shared logger, used by the cleaning methods to note a response that lacks its Data node.
     */
    private static Log logger = LogFactory.getLog(FJtripDistributionUtils.class);

    /**
     * Relative path that is appended to the mobile domain context URL, so each train row carries a
     * full icon address.
     */
    private static final String FANJIA_ICON_URL ="/kingdee/er/images/fanjia_48_48.jpg?v=1.0";

    /**
     * 处理返回参数为AI服务要格式
     * @param trainSearchList 返回列表
     */
    public static List<JSONObject> cleanTrainSearch(DynamicObject reqBill, Map<String,Object> trainSearchList,Map<String, Object> returnParams) {
        // The map is expected to have the shape of getFieldMapResult's result, with the response
        // JSON under data; without it, null is returned and returnParams is left untouched.
        if (null == trainSearchList.get("data")) {
            return null;
        }
        JSONObject trainSearch = (JSONObject) trainSearchList.get("data");
        if (null == trainSearch.get("Data")) {
            logger.info("trainSearch，searchResult为空。");
            returnParams.put("errorMsg", ResManager.loadKDString("查询失败，未查询到申请单信息，请重试。", "FJtripDistributionUtils_02", "fi-er-business", new Object[0]));
            return null;
        }
        // Allowed seat names come from the current user's train standard for the bill's company.
        // If there is no bill, company or standard, the set stays empty, every seat fails the
        // check below, and the result is an empty list.
        Set<String> seats = new HashSet<>();
        if (reqBill != null) {
            DynamicObject company = reqBill.getDynamicObject("company");
            if (company != null) {
                IErTripStdService tripStdService = new ErTripStdServiceImp();
                DynamicObject airVehicle = tripStdService.getVehicleStdByUserIdAndVehicleType(RequestContext.get().getCurrUserId(),"train", ErCommonUtils.getPk(company));
                if (airVehicle != null) {
                    // Only entries with both a seat and a seat name contribute. The Simplified
                    // Chinese name is used because it is matched directly against the response's
                    // SeatName strings.
                    seats = airVehicle.getDynamicObjectCollection("entry").stream().filter(entry -> entry.get("seat") != null && entry.getLocaleString("seat.name") != null).map(entry -> entry.getLocaleString("seat.name").getLocaleValue_zh_CN()).collect(Collectors.toSet());
                }
            }
        }
        // Drops null and empty names that a missing translation could add, so a seat with a blank
        // SeatName never matches.
        seats.remove(null);
        seats.remove("");
        // Any cast or parse failure in the response, such as a non-numeric SeatRemaining, is
        // caught and yields null instead of a partial list.
        try {
            JSONArray data = (JSONArray) trainSearch.get("Data");
            List<JSONObject> returnArray = new ArrayList<>(data.size());
            for (int i = 0; i < data.size(); i++) {
                JSONObject trainInfo = data.getJSONObject(i);
                if (null == trainInfo.get("Seats")) {
                    continue;
                }
                JSONArray seatsArry = trainInfo.getJSONArray("Seats");
                if (seatsArry.isEmpty()) {
                    continue;
                } else {
                    JSONArray seatArray = new JSONArray();
                    for (Object seat : seatsArry) {
                        JSONObject seatjson = (JSONObject) seat;
                        // Seats whose remaining count is missing, zero or negative are skipped.
                        // The count is parsed from its string form, so both number and text values
                        // are read.
                        if (null == seatjson.get("SeatRemaining") || !(Integer.parseInt(seatjson.get("SeatRemaining").toString()) > 0)) {
                            continue;
                        }
                        String seatName = seatjson.getString("SeatName");
                        if (!seats.contains(seatName)) {
                            continue;
                        }
                        seatArray.add(seat);
                    }
                    // Output is flattened to one row per qualifying seat. A train with two allowed
                    // seats that are still available gives two rows that repeat the train fields
                    // with a different SeatName and SeatPrice.
                    if (!seatArray.isEmpty()) {
                        for (Object o : seatArray) {
                            JSONObject seat = (JSONObject) o;
                            JSONObject train = new JSONObject();
                            train.put("FromStation", trainInfo.getString("FromStation"));
                            train.put("ToStation", trainInfo.getString("ToStation"));
                            train.put("TrainNumber", trainInfo.getString("TrainNumber"));
                            train.put("UseTime", trainInfo.getString("UseTime"));
                            train.put("FromTime", trainInfo.getString("FromTime"));
                            train.put("ToTime", trainInfo.getString("ToTime"));
                            train.put("FromTimeFull", trainInfo.getString("FromTimeFull"));
                            train.put("ToTimeFull", trainInfo.getString("ToTimeFull"));
                            train.put("SeatName", seat.get("SeatName"));
                            train.put("SeatPrice", seat.get("SeatPrice"));
                            train.put("IsStart", trainInfo.get("IsStart"));
                            train.put("IsEnd", trainInfo.get("IsEnd"));
                            train.put("icon", UrlService.getMobileDomainContextUrl()+FANJIA_ICON_URL);
                            returnArray.add(train);
                        }
                    }
                }
            }
            return returnArray;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取申请单主信息
     * @param params 请求参数
     */
    public static DynamicObject getReqBill(Map<String, Object> params, Map<String, Object> returnParams) {
        // A missing billId becomes an empty string, so isBlank covers both an absent and a blank
        // value.
        String billId = (String) params.getOrDefault("billId", "");
        if (StringUtils.isBlank(billId)) {
            // When prompt_output is present, a missing bill is not reported. The caller continues
            // with the prompt text, and generateTrainSearchParams takes its null-bill branch.
            if (params.get("prompt_output") == null) {
                returnParams.put("errorMsg", ResManager.loadKDString("查询失败，未能获取到申请单信息，请重试。", "FJtripDistributionUtils_01", "fi-er-business", new Object[0]));
            }
            return null;
        }
        // billId must parse as a long; a non-numeric value throws NumberFormatException out of
        // this method.
        DynamicObject reqBill = BusinessDataServiceHelper.loadSingle("er_tripreqbill", new QFilter[]{new QFilter("id", "=", Long.valueOf(billId))});
        if (reqBill == null) {
            returnParams.put("errorMsg", ResManager.loadKDString("查询失败，未查询到申请单信息，请重试。", "FJtripDistributionUtils_02", "fi-er-business", new Object[0]));
            return null;
        }
        return reqBill;
    }

    /**
     * 根据申请单生成查询返回参数
     * @param reqBill   表单主数据
     */
    public static Map<String, Object> generateTrainSearchParams(DynamicObject reqBill, Map<String,Object> params) {
        // Mutates and returns the same params map. When a bill is given, fields are filled only
        // for the return-trip agent number, and any other agent leaves params as they were.
        if (null != reqBill) {
            if (null != params.get("agentNumber") && AgentNumberEnum.TRAINBACK.getSearch().equals(params.get("agentNumber"))) {
                DynamicObjectCollection entrys = reqBill.getDynamicObjectCollection("tripentry");
                // A return trip reverses the last trip entry: its end date becomes the departure
                // date and its from and to cities swap. For example, an entry from A to B searches
                // B to A on the day the entry ends.
                DynamicObject tripEntry = entrys.get(entrys.size() - 1);
                params.put("FromDate", TripCommonUtil.DateToShortStr(tripEntry.getDate("enddate")));
                params.put("FromStation", tripEntry.getDynamicObject("to").getLocaleString("name").getLocaleValue());
                params.put("ToStation", tripEntry.getDynamicObject("from").getLocaleString("name").getLocaleValue());
            }
        }else{
            // Without a bill, the prompt output must be JSON once cleanPromptOutput has run,
            // holding begin and end objects with a station and a type array.
            String prompt_output = (String) params.get("prompt_output");
            //先进行数据清洗
            String cleanPromptOutput = ErAIUtils.cleanPromptOutput(prompt_output);
            JSONObject trainInfo = JSON.parseObject(cleanPromptOutput);
            JSONObject begin = trainInfo.getJSONObject("begin");
            JSONObject end = trainInfo.getJSONObject("end");
            JSONArray type = trainInfo.getJSONArray("type");
            params.put("FromStation",begin.getString("station"));
            params.put("ToStation",end.getString("station"));
            // The departure date is taken from the last element of type; an empty type leaves
            // FromDate unset.
            if(!type.isEmpty()){
                params.put("FromDate", type.get(type.size() - 1));
            }

        }
        return params;
    }

    /**
     * Only the first element of the invoke result and, inside its data, only the first JSON object
     * are examined. The returned map holds either that object under data or an errorMsg.
     */
    public static Map<String, Object> getFieldMapResult(Map<String, Object> params, String fieldMapNumber) {
        Map<String, Object> result = new HashMap<>(8);

        // 通过字段映射调用接口，取第一条返回结果
        Object list = TripCommonUtil.invoke("", "", "", fieldMapNumber, params);
        if (null == list || !(list instanceof List)) {
            result.put("errorMsg",ResManager.loadKDString("请求参数缺失，请联系管理员。", "AITripReimburseSubmitApiPlugin_01", "fi-er-business", new Object[0]));
            return result;
        }
        List<Map<String, Object>> ls = (List<Map<String, Object>>) list;
        Map<String, Object> map = ls.isEmpty() ? null : ls.get(0);
        if(null == map){
            result.put("errorMsg",ResManager.loadKDString("请求参数缺失，请联系管理员。", "AITripReimburseSubmitApiPlugin_01", "fi-er-business", new Object[0]));
            return result;
        }
        // A missing success flag counts as failure, and the service's msg is passed on as the
        // error.
        boolean isSuccess = (boolean) map.getOrDefault("success", Boolean.FALSE);
        if (!isSuccess) {
            result.put("errorMsg",map.get("msg"));
            return result;
        }
        Object success = map.get("success");
        Object data = map.get("data");
        if (null == success || !(success instanceof Boolean) || null == data) {
            result.put("errorMsg",ResManager.loadKDString("请求参数缺失，请联系管理员。", "AITripReimburseSubmitApiPlugin_01", "fi-er-business", new Object[0]));
            return result;
        }
        // data is round-tripped through a JSON string, so whatever type it has becomes a JSONArray
        // here.
        JSONArray jsona = JSON.parseArray(JSON.toJSONString(data));
        if (jsona.isEmpty()) {
            result.put("errorMsg",ResManager.loadKDString("请求参数缺失，请联系管理员。", "AITripReimburseSubmitApiPlugin_01", "fi-er-business", new Object[0]));
            return result;
        }
        JSONObject json = jsona.getJSONObject(0);
        // ResultCode "1" is the only value treated as success; anything else is turned into an
        // error message where one can be found.
        if (!"1".equals(json.getString("ResultCode"))) {
            JSONObject data1 = json.getJSONObject("Data");
            if (null != data1 && null != data1.get("BusinessError")) {
                JSONObject businessError = (JSONObject) data1.get("BusinessError");
                // Error code "10" with Extra lists trips that are already being booked. Its
                // TripInfo entries are joined with the Chinese enumeration comma, so ["G1","G2"]
                // becomes "G1、G2", and placed into the message.
                if (null != businessError.get("Extra") && "10".equals(businessError.getString("ErrorCode"))) {
                    JSONObject extra = businessError.getJSONObject("Extra");
                    JSONArray tripInfo = extra.getJSONArray("TripInfo");
                    StringBuilder buf = new StringBuilder();
                    for (int i = 0; i < tripInfo.size(); i++) {
                        buf.append(tripInfo.getString(i));
                        if (i != tripInfo.size() - 1) {
                            buf.append("、");
                        }
                    }
                    result.put("errorMsg",ResManager.loadKDString("提交失败，您已有一张火车票在预订中，车票信息为：%s。", "ER-E-852708", "fi-er-business", new Object[]{buf.toString()}));
                    return result;
                }
                if (null != businessError.get("ErrorTitle")) {
                    result.put("errorMsg",businessError.get("ErrorTitle"));
                    return result;
                }
            } else {
                result.put("errorMsg",json.getString("Msg"));
                return result;
            }
            result.put("errorMsg",json.getString("Msg"));
            return result;
        }
        // The whole first response object, including ResultCode and Data, is returned under data.
        result.put("data", json);
        return result;
    }

    /**
     * 处理返回参数为AI服务要格式
     * @param trainSubmit 返回列表
     */
    public static List<JSONObject> cleanTrainSubmit(Map<String,Object> trainSubmit,Map<String, Object> returnParams) {
        return null;
    }

    /**
     * 处理返回参数为AI服务要格式
     * @param returnParams 返回数据
     * @param params 请求参数
     */
    public static void cleanTrainSubmitNew(Map<String, Object> returnParams, Map<String, Object> params) {
        // Reports only through returnParams, setting either errorMsg or info as a JSON string.
        JSONObject jsonObject = new JSONObject();
        // Expects returnParams to already hold the response JSON under data; if it is absent,
        // nothing is changed.
        if(null == returnParams.get("data")){
            return;
        }
        JSONObject train = (JSONObject)returnParams.get("data");
        if(null == train.get("Data")){
            logger.info("trainSearch，searchResult为空。");
            returnParams.put("errorMsg", ResManager.loadKDString("查询失败，未查询到申请单信息，请重试。", "FJtripDistributionUtils_02", "fi-er-business", new Object[0]));
            return;
        }
        JSONObject data = (JSONObject)train.get("Data");
        // A BusinessError with an ErrorTitle ends here, while one without a title falls through to
        // reading the order.
        if(null != data.get("BusinessError")){
            JSONObject businessError = (JSONObject)data.get("BusinessError");
            if(null != businessError.get("ErrorTitle")){
                returnParams.put("errorMsg", businessError.get("ErrorTitle"));
                return;
            }
        }
        JSONObject order = data.getJSONObject("Order");

        // A non-empty Url produces info containing url and, if present, the order number.
        // Otherwise the order was booked directly, and the caller's trainInfo is echoed back with
        // order_id added.
        if(null != data.get("Url") && !data.get("Url").toString().isEmpty()){
            jsonObject.put("url", data.get("Url").toString());
            if(null != order && null !=order.getString("OrderNumber")){
                jsonObject.put("order_id", order.getString("OrderNumber"));
            }
            returnParams.put("info",jsonObject.toJSONString());
            return;
        }else{
            //直接预定的结果
            if(null == order){
                returnParams.put("errorMsg", ResManager.loadKDString("请求参数缺失，请联系管理员。", "AITripReimburseSubmitApiPlugin_01", "fi-er-business", new Object[0]));
                return;
            }
            String trainInfoStr = (String)params.get("trainInfo");
            String orderNumber = order.getString("OrderNumber");
            JSONObject trainInfo = JSON.parseObject(trainInfoStr);
            trainInfo.put("order_id", orderNumber);
            returnParams.put("info",trainInfo.toJSONString());
            return;
        }
    }

    /**
     * 根据车次信息生成提交参数
     * @param reqBill   表单主数据
     */
    public static Map<String, Object> generateTrainSubmitParams(DynamicObject reqBill,Map<String,Object> params) {
        // trainInfo in params must be a JSON string with begin and end objects that hold a station
        // and a time, plus a date, a price, and a type array whose first element is the seat name
        // and second the train number.
        String trainInfoStr = (String)params.get("trainInfo");
        JSONObject jsonObject = JSON.parseObject(trainInfoStr);
        JSONObject begin = jsonObject.getJSONObject("begin");
        JSONObject end = jsonObject.getJSONObject("end");
        JSONArray type = jsonObject.getJSONArray("type");
        String date = jsonObject.getString("date");
        String ftime = begin.getString("time");
        String ttime = end.getString("time");
        String price = jsonObject.getString("price");
        // Both times are prefixed with the single date, so date D with times 08:00 and 12:30 gives
        // "D 08:00" and "D 12:30".
        ftime = date+" "+ftime;
        ttime = date+" "+ttime;
        String seatName = type.get(0).toString();
        // Every value goes under the first trip, keyed Trips.[0].<field>, in the same params map
        // that is returned.
        params.put("Trips.[0].SeatName",seatName);
        String trainNumber = type.get(1).toString();
        params.put("Trips.[0].TrainNo",trainNumber);
        params.put("Trips.[0].FromStation",begin.getString("station"));
        params.put("Trips.[0].ToStation",end.getString("station"));
        params.put("Trips.[0].FromTime",ftime);
        params.put("Trips.[0].ToTime",ttime);
        // The sign of the cached bd_currency record with id 1 is removed from the price text when
        // that record and its sign exist.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", new QFilter[]{new QFilter("id", "=", Long.valueOf(1L))});
        String sign = "";
        if(null != dynamicObject && null != dynamicObject.get("sign")){
            sign = dynamicObject.getString("sign");
        }
        params.put("Trips.[0].SeatPrice",price.replace(sign,""));
        return params;
    }

}
