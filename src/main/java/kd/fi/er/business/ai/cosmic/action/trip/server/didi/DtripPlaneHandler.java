/*
 * Drives flight booking through the same external-service pattern as the hotel flow. It runs
 * search, price detail, booking check, save, pay-check and pay. Each later step reads a JSON
 * string from params["flightInfo"] and copies selected fields into params under dotted "req_json."
 * keys. DtripDistributionUtils.getFieldMapResult then returns the response for that step's key.
 * Steps report failure through an "errorMsg" entry and stop before the clean call. All steps share
 * the caller's params map and mutate it in place.
 */
package kd.fi.er.business.ai.cosmic.action.trip.server.didi;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.ai.cosmic.action.trip.AbstractPlaneService;
import kd.fi.er.business.trip.v2.server.dtrip.utils.DtripDistributionUtils;

public class DtripPlaneHandler extends AbstractPlaneService {
    private static Log logger = LogFactory.getLog(DtripPlaneHandler.class);
    @Override
    protected Map<String, Object> searchPlaneList(Map<String, Object> params) {
        Map<String, Object> returnParams = new HashMap<>();
        // getReqBill may write into returnParams. That map is returned unchanged when neither a
        // request bill nor an AI prompt output is present.
        DynamicObject reqBill = DtripDistributionUtils.getReqBill(params, returnParams);
        if (null == reqBill && null == params.get("prompt_output")) {
            return returnParams;
        }
        // Reached with a null reqBill when only prompt_output is present, so flightSearch receives
        // that null.
        List<JSONObject> flightInfo = DtripDistributionUtils.flightSearch(reqBill, params, returnParams);
        if (null == flightInfo) {
            returnParams.put("errorMsg", "flightInfo is null");
            return returnParams;
        }
        returnParams.put("info", flightInfo);
        logger.info("机票查询结果{}",flightInfo);
        return returnParams;
    }

    @Override
    protected Map<String, Object> searchPlaneDetail(Map<String, Object> params) {
        Map<String, Object> returnParams = new HashMap<>();
        Object o = params.get("flightInfo");
        if (null == o) {
            returnParams.put("errorMsg", "flightInfo is null");
            return returnParams;
        }
        // flightInfo must be a JSON object string; the four fields read below describe one flight.
        Map<String, Object> flightInfo = JSONObject.parseObject((String) o, Map.class);
        params.put( "req_json.base_flight_info_list.[0].departure_airport_code", flightInfo.get("departure_airport_code"));
        params.put( "req_json.base_flight_info_list.[0].arrival_airport_code", flightInfo.get("arrival_airport_code"));
        params.put( "req_json.base_flight_info_list.[0].date", flightInfo.get("date"));
        // Only the first comma-separated flight number is sent; for example, "CA1234,MU5678"
        // becomes "CA1234". A missing "number" field throws here.
        params.put( "req_json.base_flight_info_list.[0].flight_number", flightInfo.get("number").toString().split(",")[0]);
        returnParams = DtripDistributionUtils.getFieldMapResult(params, "D_FlightPriceList");
        if (null != returnParams.get("errorMsg")) {
            return returnParams;
        }
        DtripDistributionUtils.cleanFlightPrice(returnParams, params);
        return returnParams;
    }

    @Override
    protected Map<String, Object> checkPlaneDetail(Map<String, Object> params) {
        Map<String, Object> returnParams = new HashMap<>();
        Object o = params.get("flightInfo");
        if (null == o) {
            returnParams.put("errorMsg", "flightInfo is null");
            return returnParams;
        }
        Map<String, Object> flightMap = JSONObject.parseObject((String) o, Map.class);
        // booking_sign and total_fee are only sent when total_fee is present. Without it, the
        // request relies on whatever params already holds under those keys.
        if (null != flightMap.get("total_fee")) {
            params.put("req_json.booking_sign", flightMap.get("booking_sign"));
            // Only the check step scales the fee by 100; for example, "680.5" is sent as 68050.0.
            // The save, pay-check and pay steps send the value unscaled.
            params.put("req_json.total_fee", new BigDecimal(flightMap.get("total_fee").toString()).multiply(new BigDecimal(100)));
        }
        returnParams = DtripDistributionUtils.getFieldMapResult(params, "D_FlightCheck");
        // 4、预定检查
        if (null != returnParams.get("errorMsg")){
            return returnParams;
        }
        DtripDistributionUtils.cleanFlightCheck(returnParams, params);
        return returnParams;
    }

    @Override
    protected Map<String, Object> savePlaneOrder(Map<String, Object> params) {
        Map<String, Object> returnParams = new HashMap<>();
        Object o = params.get("flightInfo");
        if (null == o) {
            returnParams.put("errorMsg", "flightInfo is null");
            return returnParams;
        }
        Map<String, Object> flightMap = JSONObject.parseObject((String) o, Map.class);
        if (null != flightMap.get("total_fee")) {
            params.put("req_json.booking_sign", flightMap.get("booking_sign"));
            // Sent as given, unlike the scaled amount in checkPlaneDetail.
            params.put("req_json.total_fee", new BigDecimal(flightMap.get("total_fee").toString()));
        }
        returnParams = DtripDistributionUtils.getFieldMapResult(params, "D_FlightSave");
        // 6、保存订单
        if (null != returnParams.get("errorMsg")){
            return returnParams;
        }
        DtripDistributionUtils.cleanFlightSave(returnParams, params);
        return returnParams;
    }

    @Override
    protected Map<String, Object> submitPlaneOrder(Map<String, Object> params) {
        Map<String, Object> returnParams = new HashMap<>();
        Object o = params.get("flightInfo");
        if (null == o) {
            returnParams.put("errorMsg", "flightInfo is null");
            return returnParams;
        }
        Map<String, Object> flightMap = JSONObject.parseObject((String) o, Map.class);
        if (null != flightMap.get("total_fee")) {
            // From this step on the order is identified by order_id rather than booking_sign.
            // order_id must be present whenever total_fee is, or toString throws.
            params.put("req_json.order_id", flightMap.get("order_id").toString());
            params.put("req_json.total_fee", new BigDecimal(flightMap.get("total_fee").toString()));
        }
        returnParams = DtripDistributionUtils.getFieldMapResult(params, "D_FlightPayCheck");
        // 7、支付检查
        if (null != returnParams.get("errorMsg")) {
            return returnParams;
        }
        // The pay-check response is cleaned by cleanFlightPay, the same method the pay step uses.
        DtripDistributionUtils.cleanFlightPay(returnParams, params);
        return returnParams;
    }

    @Override
    public Map<String, Object> payPlaneOrder(Map<String, Object> params) {
        Map<String, Object> returnParams = new HashMap<>();
        Object o = params.get("flightInfo");
        if (null == o) {
            returnParams.put("errorMsg", "flightInfo is null");
            return returnParams;
        }
        Map<String, Object> flightMap = JSONObject.parseObject((String) o, Map.class);
        if (null != flightMap.get("total_fee")) {
            params.put("req_json.order_id", flightMap.get("order_id").toString());
            params.put("req_json.total_fee", new BigDecimal(flightMap.get("total_fee").toString()));
        }
        returnParams = DtripDistributionUtils.getFieldMapResult(params, "D_FlightPay");
        // 7、支付
        if (null != returnParams.get("errorMsg")) {
            return returnParams;
        }
        DtripDistributionUtils.cleanFlightPay(returnParams, params);
        return returnParams;
    }
}
