/*
 * Builds travel-service requests for flights and hotels and reduces the service's raw JSON replies
 * to compact results for search, hotel detail, check, save and submit, and flight check, price,
 * save and pay. Flight search takes its route and date either from a trip request bill loaded by
 * getReqBill or from parsed prompt output. It calls the "D_FlightSearch" service through
 * TripCommonUtil.invoke, keeps only offers whose cabin the user's air travel standard allows, and
 * returns the cheapest offer per flight number. The clean* methods that take returnParams share
 * one contract: the caller puts the service reply under "data", and the method writes "errorMsg"
 * (empty on success) and usually "info" back into that same map. getFieldMapResult is the generic
 * invoker that yields such a "data" entry or an "errorMsg", and most failures come back as maps or
 * null rather than exceptions.
 */
package kd.fi.er.business.trip.v2.server.dtrip.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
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
import kd.fi.er.business.trip.util.TripClassUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless holder of static helpers; the only shared state is the constant field list, the logger
 * and the icon path, so the methods can be called from any thread in any order.
 */
public class DtripDistributionUtils {

    /**
     * Keys deleted from every price plan by mapFilter, so the room list handed back by
     * cleanHotelDetail carries none of these nested blocks.
     */
    private static final String[] FIELDS_TO_REMOVE = {"room_info", "booking_information", "interest", "invoice"};

    /**
     * Shared logger; errors are logged at info level together with their exception.
     */
    private static Log logger = LogFactory.getLog(DtripDistributionUtils.class);

    /**
     * Relative icon path appended to UrlService.getMobileDomainContextUrl() and stored under
     * "icon" on each flight offer, hotel and hotel detail result.
     */
    private static final String DIDI_ICON_URL = "/kingdee/er/images/dd_48_48.png?v=1.0";

    /**
     * 机票查询
     *
     * @param map
     * @return
     */
    public static String flightSearch(HashMap<String, Object> map) {
        // Invoked with three empty leading arguments and the service number "D_FlightSearch". The
        // reply is expected to be a list whose first map holds "success" and "data". Any other
        // shape gives an empty string, which the caller treats as no result.
        Object object = TripCommonUtil.invoke("", "", "","D_FlightSearch",map);
        if (object instanceof ArrayList) {
            ArrayList<Map<String, Object>> result = (ArrayList<Map<String, Object>>) object;
            Map<String, Object> map1 = result.get(0);
            // A false "success" ends the search with an empty string before "data" is read.
            if (!Boolean.TRUE.equals(map1.get("success")))
                return "";
            object = map1.get("data");
            if (object instanceof ArrayList) {
                ArrayList<JSONObject> dataList = (ArrayList<JSONObject>) object;
                // Only the first element of the data list is inspected. An errno of "0" means
                // success, and its "data" string is the raw flight JSON that cleanFlightSearch
                // parses.
                JSONObject requestData = dataList.get(0);
                String errno = requestData.getString("errno");
                if (!"0".equals(errno)) {
                    return "";
                }
                return requestData.getString("data");
            }
        }
        return "";
    }

    /**
     * 机票查询 参数准备
     *
     * @param reqBill
     * @param params
     * @param returnParams
     */
    public static List<JSONObject> flightSearch(DynamicObject reqBill, Map<String, Object> params, Map<String, Object> returnParams) {
        // The map may be empty when the bill has no trip entry or a city cannot be resolved; it is
        // still sent, and an empty reply then ends the search here.
        HashMap<String, Object> fieldParams = generateFlightSearchParams(reqBill, params);


        String searchResult = DtripDistributionUtils.flightSearch(fieldParams);
        // A blank reply leaves a fixed English errorMsg in returnParams and returns null, so
        // callers must check both.
        if (StringUtils.isBlank(searchResult)) {
            logger.info("flightSearch，searchResult为空。");
            returnParams.put("errorMsg", "flight searchResult is null");
            return null;
        }
        //根据仓位权限过滤
        Set<String> seats = new HashSet<>();
        // The cabin allowance applies only when a bill with a company is present; the prompt path,
        // which has no bill, always falls through to the default below.
        if (null != reqBill) {
            DynamicObject company = reqBill.getDynamicObject("company");
            if (null != company) {
                IErTripStdService erTripStdService = new ErTripStdServiceImp();
                // Looks up the current user's "air" vehicle standard for the bill's company. Its
                // entry rows give the allowed seat grades, and their zh_CN names are compared
                // later with each offer's cabin_name.
                DynamicObject stdVehicle = erTripStdService.getVehicleStdByUserIdAndVehicleType(RequestContext.get().getCurrUserId(), "air", ErCommonUtils.getPk(company));
                if (stdVehicle != null) {
                    seats = stdVehicle.getDynamicObjectCollection("entry").stream().filter(v -> v.get("seat") != null && v.getLocaleString("seat.name") != null).map(u -> u.getLocaleString("seat.name").getLocaleValue_zh_CN()).collect(Collectors.toSet());
                }
            }

        }
        // Null and empty names are dropped first, so a standard whose rows lack names still counts
        // as no standard.
        seats.remove(null);
        seats.remove("");
        // With no usable standard, the set holds only the zh_CN economy-class name, so only offers
        // whose cabin_name equals that text survive cleanFlightSearch.
        if (seats.isEmpty()) {
            seats.add(ResManager.getLocaleString("经济舱", "AirSeatGradeType_2", "fi-er-business").getLocaleValue_zh_CN());
        }
        logger.info("查询航班信息，参数：{}", seats);
        // The returned list may be null when parsing fails, or empty when every offer is sold out
        // or outside the allowed cabins.
        List<JSONObject> result = DtripDistributionUtils.cleanFlightSearch(searchResult, seats);


        return result;
    }

    /**
     * 机票查询 参数处理
     *
     * @param reqBill
     * @param params
     * @return
     */
    private static HashMap<String, Object> generateFlightSearchParams(DynamicObject reqBill, Map<String, Object> params) {

        // Every key carries the "req_json." prefix expected by the invoked service. An early
        // return hands back this map without search_type.
        HashMap<String, Object> fieldParams = new HashMap<>();
        if (null != reqBill) {
            DynamicObjectCollection entrys = reqBill.getDynamicObjectCollection("tripentry");
            if (null == entrys || entrys.isEmpty()) {
                logger.info("generateFlightSearchParams  tripentry 为空");
                return fieldParams;
            }
            // The first trip entry supplies origin, destination and the outbound start date.
            DynamicObject tripentry = entrys.get(0);
            Long fromId = ErCommonUtils.getPk(tripentry.getDynamicObject("from"));
            Long toId = ErCommonUtils.getPk(tripentry.getDynamicObject("to"));

            HashSet<Long> set = new HashSet<>();
            set.add(fromId);
            set.add(toId);
            // One cached load fetches both cities by id, selecting only "code". The returned map
            // is keyed by primary key, so the Long ids read the two rows back.
            Map<Object, DynamicObject> cityCache = BusinessDataServiceHelper.loadFromCache("er_city", "code", new QFilter[]{new QFilter("id", "in", set)});

            DynamicObject from = cityCache.get(fromId);
            DynamicObject to = cityCache.get(toId);
            // When either city is missing, the log prints an empty string for that side, and the
            // request goes out with no parameters.
            if (null == from || null == to) {
                logger.info("generateFlightSearchParams  City 为空 from:{},to:{}", null ==from?"":from.get("id"),null ==to?"":to.get("id"));
                return fieldParams;
            }

            fieldParams.put("req_json.departure_city_code", from.getString("code"));
            fieldParams.put("req_json.arrival_city_code", to.getString("code"));
            fieldParams.put("req_json.date", TripCommonUtil.DateToShortStr(tripentry.getDate("startdate")));
            Object agentNumber = params.get("agentNumber");

            // For the return-leg agent, the date becomes the last entry's end date and the two
            // cities swap, while the cities still come from the first entry. Example: for entries
            // A→B and B→C, the search becomes B→A on the end date of the B→C entry.
            if (null != agentNumber && AgentNumberEnum.FLIGHTBACK.getSearch().equals(agentNumber.toString())) {
                tripentry = entrys.get(entrys.size() - 1);
                fieldParams.put("req_json.date", TripCommonUtil.DateToShortStr(tripentry.getDate("enddate")));
                fieldParams.put("req_json.departure_city_code", to.getString("code"));
                fieldParams.put("req_json.arrival_city_code", from.getString("code"));
            }
        } else {
            // Without a bill, the flight is described by prompt output. It is cleaned by
            // ErAIUtils, then parsed as JSON with "from" and "to" city texts and a "date" that is
            // passed through unchanged.
            String prompt_output = (String) params.get("prompt_output");
            String cleanPromptOutput = ErAIUtils.cleanPromptOutput(prompt_output);
            JSONObject flightInfo = JSON.parseObject(cleanPromptOutput);
            String fromStr = flightInfo.getString("from");
            String toStr = flightInfo.getString("to");
            DynamicObject fromCity = ErAIUtils.getCity(fromStr);
            DynamicObject toCity = ErAIUtils.getCity(toStr);

            Long fromId = ErCommonUtils.getPk(fromCity);
            Long toId = ErCommonUtils.getPk(toCity);
            HashSet<Long> set = new HashSet<>();
            set.add(fromId);
            set.add(toId);
            // Same cached id lookup as the bill path, so both paths send the er_city "code" value
            // rather than the name the prompt gave.
            Map<Object, DynamicObject> cityCache = BusinessDataServiceHelper.loadFromCache("er_city", "code", new QFilter[]{new QFilter("id", "in", set)});

            DynamicObject erFromCity = cityCache.get(fromId);
            // A city whose code is blank counts as unresolved, like a missing one.
            if (null == erFromCity || StringUtils.isBlank(erFromCity.getString("code"))) {
                logger.info("generateFlightSearchParams  erFromCity 为空");
                return fieldParams;
            }
            DynamicObject erToCity = cityCache.get(toId);
            if (null == erToCity || StringUtils.isBlank(erToCity.getString("code"))) {
                logger.info("generateFlightSearchParams  erToCity 为空");
                return fieldParams;
            }

            fieldParams.put("req_json.departure_city_code", erFromCity.getString("code"));
            fieldParams.put("req_json.arrival_city_code", erToCity.getString("code"));
            fieldParams.put("req_json.date", flightInfo.get("date"));
        }

        // Set only on paths that reach the end, alongside the two city codes and the date.
        fieldParams.put("req_json.search_type", 1);

        return fieldParams;
    }

    /**
     * 机票查询数据处理
     *
     * @param searchResult
     * @return
     */
    public static List<JSONObject> cleanFlightSearch(String searchResult, Set<String> seats) {
        if (StringUtils.isBlank(searchResult)) {
            logger.info("cleanFlightSearch失败，cleanFlightSearch为空。");
            return null;
        }
        try {
            JSONObject flightList = JSONObject.parseObject(searchResult);

            JSONArray flightInfoArray = flightList.getJSONArray("flight_list");
            // The root object must contain flight_list; a missing array throws here, and the outer
            // catch then returns null.
            logger.info("cleanFlightSearch开始，参数：{}", flightInfoArray.size());
            List<JSONObject> returnArray = new ArrayList<>(flightInfoArray.size());

            for (int i = 0; i < flightInfoArray.size(); i++) {

                JSONObject flightSearchObject = flightInfoArray.getJSONObject(i);
                JSONObject flightInfo = flightSearchObject.getJSONObject("flight_info");

                JSONArray routeList = flightInfo.getJSONArray("route_list");


                JSONArray priceList = flightSearchObject.getJSONArray("price_list");
                logger.info("cleanFlightSearch开始，参数：{}", priceList.size());

                for (int i2 = 0; i2 < routeList.size(); i2++) {
                    JSONObject flightSearchItem = routeList.getJSONObject(i2);
                    JSONObject airlineInfo = flightSearchItem.getJSONObject("airline_info");
                    String flightNumber = airlineInfo.getString("flight_number");
                    // Routes without a flight number are skipped, since prices are matched to
                    // routes only by that number.
                    if (null == flightNumber) {
                        continue;
                    }
                    for (int i3 = 0; i3 < priceList.size(); i3++) {
                        JSONObject flightSearchPriceItem = priceList.getJSONObject(i3);
                        JSONArray flightRoutePriceList = flightSearchPriceItem.getJSONArray("flight_route_price_list");
                        for (int i4 = 0; i4 < flightRoutePriceList.size(); i4++) {
                            JSONObject flightSearchRoutePriceItem = flightRoutePriceList.getJSONObject(i4);
                            if (flightNumber.equals(flightSearchRoutePriceItem.getString("flight_number"))) {
                                String leftCabinNumber = flightSearchRoutePriceItem.getString("left_cabin_number");
                                // Items reporting zero left cabins are skipped; any other value,
                                // including a missing one, is kept.
                                if ("0".equals(leftCabinNumber)) {
                                    logger.info("cleanFlightSearch开始，参数：{}", leftCabinNumber);
                                    continue;
                                }
                                JSONObject planeInfo = new JSONObject();
                                planeInfo.put("icon", UrlService.getMobileDomainContextUrl() + DIDI_ICON_URL);
                                JSONObject adultPriceInfo = flightSearchRoutePriceItem.getJSONObject("adult_price_info");
                                String cabin_name = adultPriceInfo.getString("cabin_name");
                                // A null seats set turns the cabin filter off. Otherwise the
                                // cabin_name text must match an allowed name exactly.
                                if (null != seats && !seats.contains(cabin_name)) {
                                    logger.info("cleanFlightSearch开始，仓位不符");
                                    continue;
                                }

                                Integer salePrice = TripClassUtil.getDefaultInteger(adultPriceInfo.getInteger("sale_price")); // 售价
                                Integer fuelCost = TripClassUtil.getDefaultInteger(adultPriceInfo.getInteger("fuel_cost"));//油费
                                Integer constructionCost = TripClassUtil.getDefaultInteger(adultPriceInfo.getInteger("construction_cost")); //建设费
                                // The three amounts are added and the BigDecimal is divided by 100,
                                // so the fraction is kept.
                                // Example: 85050 + 5000 + 5000 = 95050, and 95050 / 100 = 950.5. The
                                // component fields below stay undivided.
                                BigDecimal total_amount = new BigDecimal(salePrice + fuelCost + constructionCost).divide(BigDecimal.valueOf(100));
                                planeInfo.put("total_amount", total_amount);
                                planeInfo.put("flight_number", flightSearchRoutePriceItem.getString("flight_number"));

                                //ES服务费
                                Integer es_service_fee = TripClassUtil.getDefaultInteger(adultPriceInfo.getInteger("es_service_fee"));
                                // The service fee uses the same BigDecimal division by 100: for
                                // example, 1550 becomes 15.5.
                                planeInfo.put("es_service_fee", new BigDecimal(es_service_fee).divide(BigDecimal.valueOf(100)));
                                // The undivided sale_price is kept, and cleanFlightPrice later
                                // matches on this exact value.
                                planeInfo.put("sale_price", salePrice);
                                planeInfo.put("cabin_code", adultPriceInfo.getString("cabin_code"));
                                planeInfo.put("cabin_type", adultPriceInfo.getString("cabin_type"));
                                planeInfo.put("fuel_cost", fuelCost);
                                planeInfo.put("construction_cost", constructionCost);
                                planeInfo.put("cabin_name", cabin_name);

                                //退改规则
                                //退票规则处理
                                JSONObject returnInfo = adultPriceInfo.getJSONObject("return_info");
                                JSONArray returnInfoList = null;
                                // Refund rules are optional. Each kept rule holds only cost and
                                // time, and getIntValue turns a missing value into 0.
                                if (null == returnInfo) {
                                    returnInfoList = null;
                                } else {
                                    returnInfoList = returnInfo.getJSONArray("return_rule_info_list");
                                }
                                if (null != returnInfoList && returnInfoList.size() > 0) {
                                    JSONArray returns = new JSONArray(returnInfoList.size());
                                    for (Object object : returnInfoList) {
                                        JSONObject ruleObject = (JSONObject) object;
                                        JSONObject returnInfoItem = new JSONObject(4);
                                        returnInfoItem.put("return_rule_cost", ruleObject.getIntValue("return_rule_cost"));
                                        returnInfoItem.put("return_rule_time", ruleObject.getIntValue("return_rule_time"));
                                        returns.add(returnInfoItem);
                                    }

                                    planeInfo.put("return_rule", returns);
                                }

                                //改签规则
                                JSONObject changeInfo = adultPriceInfo.getJSONObject("change_info");


                                JSONArray changeInfoList = null;
                                if (null == changeInfo) {
                                    changeInfoList = null;
                                } else {
                                    changeInfoList = changeInfo.getJSONArray("change_rule_info_list");
                                }
                                // Change rules follow the same optional handling as refund rules,
                                // with the same 0 for missing cost or time.
                                if (null != changeInfoList && changeInfoList.size() > 0) {
                                    JSONArray changeRules = new JSONArray(changeInfoList.size());
                                    for (Object object : changeInfoList) {
                                        JSONObject ruleObject = (JSONObject) object;
                                        JSONObject changeInfoItem = new JSONObject(4);
                                        changeInfoItem.put("change_rule_cost", ruleObject.getIntValue("change_rule_cost"));
                                        changeInfoItem.put("change_rule_time", ruleObject.getIntValue("change_rule_time"));
                                        changeRules.add(changeInfoItem);
                                    }

                                    planeInfo.put("change_rule", changeRules);
                                }


                                // getDefaultInteger is applied to cross_day here and to the
                                // amounts above, in place of a null read.
                                planeInfo.put("cross_day", TripClassUtil.getDefaultInteger(flightSearchItem.getInteger("cross_day")));

                                JSONObject departureInfo = flightSearchItem.getJSONObject("departure_info");
                                planeInfo.put("departure_city_name", departureInfo.getString("departure_city_name"));
                                planeInfo.put("departure_datetime", departureInfo.getString("departure_datetime"));
                                planeInfo.put("departure_airport_name", departureInfo.getString("departure_airport_name"));
                                planeInfo.put("departure_terminal", departureInfo.getString("departure_terminal"));
                                planeInfo.put("departure_airport_code", departureInfo.getString("departure_airport_code"));

                                JSONObject arrivalInfo = flightSearchItem.getJSONObject("arrival_info");
                                planeInfo.put("arrival_city_name", arrivalInfo.getString("arrival_city_name"));
                                planeInfo.put("arrival_datetime", arrivalInfo.getString("arrival_datetime"));
                                planeInfo.put("arrival_airport_name", arrivalInfo.getString("arrival_airport_name"));
                                planeInfo.put("arrival_terminal", arrivalInfo.getString("arrival_terminal"));
                                planeInfo.put("arrival_airport_code", arrivalInfo.getString("arrival_airport_code"));

                                planeInfo.put("airline_simple_name", airlineInfo.getString("airline_simple_name"));
                                // is_share_flight is unboxed for the comparison, so each
                                // airline_info must carry it. When it equals 1, the marketing
                                // airline and flight number are added.
                                if (1 == airlineInfo.getInteger("is_share_flight")) {

                                    //共享航班
                                    planeInfo.put("main_airline_simple_name", airlineInfo.getString("main_airline_simple_name"));
                                    planeInfo.put("main_flight_number", airlineInfo.getString("main_flight_number"));
                                }

                                Integer is_meal_included = airlineInfo.getInteger("is_meal_included");
                                // is_Meal is written only when the meal flag is 1, so readers must
                                // treat its absence as no meal.
                                if (is_meal_included == 1) {
                                    planeInfo.put("is_Meal", 1);
                                }

                                planeInfo.put("air_equip_type", airlineInfo.getString("air_equip_type"));
                                // Seconds become whole minutes by integer division: 7530 seconds
                                // gives 125.
                                planeInfo.put("flight_duration_minutes", airlineInfo.getInteger("flight_duration_seconds") / 60);

                                JSONObject stop_info = flightSearchItem.getJSONObject("stop_info");
                                Integer isStop = stop_info.getInteger("is_stop");
                                planeInfo.put("isStop", isStop);
                                // Stop city, airport and duration are added only for stopping
                                // flights, while isStop itself is always written.
                                if (isStop == 1) {
                                    planeInfo.put("stop_city_name", stop_info.getString("stop_city_name"));
                                    planeInfo.put("stop_airport_name", stop_info.getString("stop_airport_name"));
                                    planeInfo.put("stop_duration", stop_info.getInteger("stop_duration"));
                                }
                                returnArray.add(planeInfo);
                            }
                        }

                    }


                }


            }
            // Lowest total per flight number. Example: three offers for one flight at 950, 820 and
            // 820 leave 820 in the map.
            Map<String, BigDecimal> lowpriceMap = new HashMap<>(returnArray.size());
            for (JSONObject jsonObject : returnArray) {

                String flight_number = jsonObject.getString("flight_number");
                BigDecimal total_amount = jsonObject.getBigDecimal("total_amount");
                if (null == lowpriceMap.get(flight_number) || lowpriceMap.get(flight_number).compareTo(total_amount) > 0) {
                    lowpriceMap.put(flight_number, total_amount);
                }
            }

            // Keeps offers equal to their flight's minimum, but only the first one in list order
            // per flight number. For the 950/820/820 example, only the first 820 offer survives.
            List<JSONObject> result = new ArrayList<>(flightInfoArray.size());

            for (JSONObject jsonObject : returnArray) {

                String flight_number = jsonObject.getString("flight_number");
                BigDecimal total_amount = jsonObject.getBigDecimal("total_amount");
                if (null != lowpriceMap.get(flight_number) && total_amount.compareTo(lowpriceMap.get(flight_number)) == 0) {
                    // The linear noneMatch scan over the result enforces one offer per flight
                    // number.
                    if (result.stream().noneMatch(b -> flight_number.equals(b.getString("flight_number")))) {

                        result.add(jsonObject);
                    }
                }
            }

            logger.info("cleanFlightSearch开始，返回结果：{}", result.size());
            return result;
        } catch (Exception e) {
            // Any parse or shape error drops the whole search to null rather than returning
            // partial offers.
            logger.info("cleanFlightSearch error", e);
            return null;
        }

    }


    /**
     * 酒店查询数据处理
     *
     * @param dHotelSearchList
     * @return
     */
    public static List<JSONObject> cleanHotelSearch(Map<String, Object> dHotelSearchList) {
        if (!dHotelSearchList.containsKey("data")) {
            return null;
        }
        try {
            JSONObject result = (JSONObject) dHotelSearchList.get("data");
            if (!"0".equals(result.getString("errno"))) {
                return null;
            }
            JSONObject data = result.getJSONObject("data");
            JSONArray items = data.getJSONArray("items");
            List<JSONObject> returnArray = new ArrayList<>(items.size());

            for (int i = 0; i < items.size(); i++) {
                JSONObject hotelInfo = items.getJSONObject(i);

                // has_stock is unboxed, so every item must carry it; hotels reporting 0 are left
                // out.
                if (0 == hotelInfo.getInteger("has_stock")) {
                    continue;
                }
                JSONObject hotel = new JSONObject();
                hotel.put("hotel_name", hotelInfo.getString("hotel_name"));
                hotel.put("hotel_address", hotelInfo.getString("hotel_address"));
                // The output hotel_id is copied from the item's own hotel id key, which has a
                // different name.
                hotel.put("hotel_id", hotelInfo.get("didi_hotel_id"));

                JSONObject group_info = hotelInfo.getJSONObject("group_info");
                // group_info is read without a null check; when it is absent, the resulting
                // exception sends the whole call to null.
                hotel.put("group_name", group_info.getString("name"));
                hotel.put("group_introduce", group_info.getString("introduce"));

                // District and tag list are copied only when present, so they may be missing from
                // the output objects.
                if (hotelInfo.containsKey("hotel_district")) {
                    hotel.put("hotel_district", hotelInfo.getString("hotel_district"));
                }
                hotel.put("city_name", hotelInfo.getString("city_name"));
                hotel.put("hotel_score", hotelInfo.getString("hotel_score"));
                hotel.put("level_name", hotelInfo.getString("level_name"));
                hotel.put("score_num", hotelInfo.get("score_num"));

                hotel.put("price_avg", hotelInfo.get("price_avg"));

                if (hotelInfo.containsKey("tag_list")) {
                    hotel.put("tag_list", hotelInfo.get("tag_list"));
                }
                hotel.put("distance", hotelInfo.get("distance"));
                hotel.put("icon", UrlService.getMobileDomainContextUrl() + DIDI_ICON_URL);

                returnArray.add(hotel);

            }
            return returnArray;
        } catch (Exception e) {
            logger.info("cleanHotelSearch error", e);
            return null;

        }

    }


    /**
     * 构建出参
     *
     * @param params
     * @return
     */
    public static Map<String, Object> getFieldMapResult(Map<String, Object> params, String fieldMapNumber) {

        // Calls the service numbered fieldMapNumber with params. It returns a map holding either
        // "data" (the first element of the reply's data array as a JSONObject) or "errorMsg",
        // never both.
        Map<String, Object> result = new HashMap<>(8);
        Object list = TripCommonUtil.invoke("", "", "",fieldMapNumber,params);
        // A non-list reply, or a null first element below, gives the localized missing-parameter
        // message.
        if (null == list || !(list instanceof List<?>)) {
            result.put("errorMsg", ResManager.loadKDString("请求参数缺失，请联系管理员。", "AITripReimburseSubmitApiPlugin_01", "fi-er-business"));
            return result;
        }
        List<Map<String, Object>> ls = (List<Map<String, Object>>) list;
        Map<String, Object> map = ls.get(0);
        if (null == map) {
            result.put("errorMsg", ResManager.loadKDString("请求参数缺失，请联系管理员。", "AITripReimburseSubmitApiPlugin_01", "fi-er-business"));
            return result;
        }
        // A missing "success" counts as false, and the service's own "msg" becomes the errorMsg.
        if (!(boolean) map.getOrDefault("success", Boolean.FALSE)) {
            result.put("errorMsg", map.get("msg"));
            return result;
        }

        Object success = map.get("success");
        Object data = map.get("data");
        if (null == success || !(success instanceof Boolean) || null == data) {
            result.put("errorMsg", ResManager.loadKDString("请求参数缺失，请联系管理员。", "AITripReimburseSubmitApiPlugin_01", "fi-er-business"));
            return result;
        }
        // Serializing and reparsing turns whatever object "data" holds into a fastjson JSONArray,
        // whose first element is then read as a JSONObject.
        JSONArray jsona = JSON.parseArray(JSON.toJSONString(data));
        if (jsona.isEmpty()) {
            result.put("errorMsg", ResManager.loadKDString("请求参数缺失，请联系管理员。", "AITripReimburseSubmitApiPlugin_01", "fi-er-business"));
            return result;
        }
        JSONObject json = jsona.getJSONObject(0);
        // Any non-zero errno, at most 20000 or above it, ends with the reply's errmsg as errorMsg.
        // The errno must then parse as an int.
        if (!"0".equals(json.getString("errno")) && Integer.parseInt(json.get("errno").toString()) <= 20000) {
            result.put("errorMsg", json.getString("errmsg"));
            return result;
        }
        if (!"0".equals(json.getString("errno")) && Integer.parseInt(json.get("errno").toString()) > 20000) {
            result.put("errorMsg", json.getString("errmsg"));
            return result;
        }
        result.put("data", json);

        return result;
    }


    /**
     * 获取出差申请单
     *
     * @param params
     * @param returnParams
     * @return
     */
    public static DynamicObject getReqBill(Map<String, Object> params, Map<String, Object> returnParams) {
        // billId arrives as a String; a non-numeric value makes Long.valueOf below throw.
        String billId = (String) params.getOrDefault("billId", "");
        if (StringUtils.isBlank(billId)) {
            // When no bill id is given but prompt_output exists, null is returned without an
            // error, and flight search takes its prompt branch.
            if (params.get("prompt_output") == null) {

                returnParams.put("errorMsg", "billId is null");
            }
            return null;
        }

        // Loads the full trip request bill, including its tripentry rows and company used by
        // flight search.
        DynamicObject reqBill = BusinessDataServiceHelper.loadSingle("er_tripreqbill", new QFilter[]{new QFilter("id", "=", Long.valueOf(billId))});
        if (null == reqBill) {
            returnParams.put("errorMsg", "reqBill is null");
            return null;
        }
        return reqBill;
    }


    /**
     * 住宿详情数据处理
     *
     * @param returnParams
     * @param params
     */
    public static void cleanHotelDetail(Map<String, Object> returnParams, Map<String, Object> params) {
        // A missing "data" entry becomes an empty object whose errno is null, so it ends in the
        // error branch with a null errorMsg.
        JSONObject detail = (JSONObject) returnParams.getOrDefault("data", new JSONObject());
        try {

            JSONObject result = new JSONObject();
            if (!"0".equals(detail.getString("errno"))) {
                returnParams.put("errorMsg", detail.getString("errmsg"));
                return;
            }
            String roomId = null;
            String ratePlanToken = null;
            String hotelId = null;
            // hotelInfo is an optional JSON string. Its room_id, rate_plan_token and hotel_id
            // narrow the match below, and all its entries seed the result.
            if (params.get("hotelInfo") != null) {
                try {

                    Map<String, Object> hotelInfo = JSONObject.parseObject((String) params.get("hotelInfo"), Map.class);
                    roomId = (String) hotelInfo.get("room_id");
                    ratePlanToken = (String) hotelInfo.get("rate_plan_token");
                    hotelId = (String) hotelInfo.get("hotel_id");
                    result.putAll(hotelInfo);
                } catch (Exception e) {
                    // A malformed hotelInfo is rethrown, but the outer catch turns it into the
                    // generic detail errorMsg.
                    throw new RuntimeException(e);
                }
            }
            JSONArray data = detail.getJSONArray("data");
            result.put("icon", UrlService.getMobileDomainContextUrl() + DIDI_ICON_URL);
            for (int i2 = 0; i2 < data.size(); i2++) {
                JSONObject roomData = data.getJSONObject(i2);
                String roomdetalId = roomData.getString("room_id");
                // A null roomId or ratePlanToken matches every room or plan. The first matching
                // plan with has_stock "1" is merged over the hotelInfo entries.
                if (null == roomId || roomId.equals(roomdetalId)) {
                    JSONArray multi_price_plan = roomData.getJSONArray("multi_price_plan");
                    for (int i3 = 0; i3 < multi_price_plan.size(); i3++) {
                        JSONObject multiPricePlan = multi_price_plan.getJSONObject(i3);

                        if (null == ratePlanToken || ratePlanToken.equals(multiPricePlan.getString("rate_plan_token"))) {
                            if ("1".equals(multiPricePlan.getString("has_stock"))) {// 是否有库存（0：无；1：有）
                                result.putAll(multiPricePlan);
                                returnParams.put("checkResult", "true");
                                break;
                            }
                        }
                    }
                    // checkResult is read back from returnParams to end the room loop after the
                    // first room that supplied a stocked plan, and that room's id and name are
                    // stored.
                    if ("true".equals(returnParams.get("checkResult"))) {
                        result.put("room_id", roomData.getString("room_id"));
                        result.put("room_name", roomData.getString("room_name"));
                        break;
                    }

                }
            }

            // The hotelInfo hotel_id is written back under the reply's own hotel id key, and is
            // null when no hotelInfo was given.
            result.put("didi_hotel_id", hotelId);
            // mapFilter mutates each room in place and keeps only rooms with a stocked plan. The
            // result was filled by putAll before this, so "info" still carries the plan fields
            // that mapFilter strips.
            List<JSONObject> list = (List) data.stream().filter(m -> mapFilter((JSONObject) m)
            ).collect(Collectors.toList());

            returnParams.put("info", result.toJSONString());
            returnParams.put("roomList", JSONObject.toJSONString(list));
            // errorMsg is cleared even when no room matched, so callers rely on checkResult being
            // "true" to know a plan was found.
            returnParams.put("errorMsg", "");
        } catch (Exception e) {
            returnParams.put("errorMsg", "fail to fetchdetail,retry please");
            logger.info("cleanHotelDetail error", e);
        }
    }

    /**
     * 房间列表过滤
     *
     * @param m
     * @return
     */
    private static boolean mapFilter(JSONObject m) {
        // 对 multi_price_plan 中的每个对象移除指定字段
        m.remove("room_photo");
        // A room matches when at least one plan has has_stock "1". The loop does not stop early,
        // so every plan gets its fields stripped.
        boolean match = false;
        JSONArray multiPricePlanList = m.getJSONArray("multi_price_plan");
        for(int i= 0;i <multiPricePlanList.size() ;i++ )
        {
            JSONObject pricePlan = multiPricePlanList.getJSONObject(i);
            for (String field : FIELDS_TO_REMOVE) {
                pricePlan.remove(field);
            }
            if ("1".equals(pricePlan.getString("has_stock"))) {
                match = true;
            }
        }
        return match;
    }

    /**
     * 住宿预订数据处理
     *
     * @param returnParams
     * @param params
     */
    public static void cleanHotelCheck(Map<String, Object> returnParams, Map<String, Object> params) {
        JSONObject detail = (JSONObject) returnParams.getOrDefault("data", new JSONObject());
        try {
            if (!"0".equals(detail.getString("errno"))) {
                returnParams.put("errorMsg", detail.getString("errmsg"));
                return;
            }
            JSONObject data = detail.getJSONObject("data");
            // Only has_stock "1" passes the caller's hotelInfo string through as info. Otherwise
            // errmsg is taken from the outer reply, which may be empty since errno was "0".
            if ("1".equals(data.getString("has_stock"))) {
                returnParams.put("info", params.get("hotelInfo"));
                returnParams.put("errorMsg", "");
            } else {
                returnParams.put("errorMsg", detail.getString("errmsg"));
            }
        } catch (Exception e) {
            returnParams.put("errorMsg", "fail to order,retry please");
            logger.info("cleanHotelCheck error", e);
        }
    }

    /**
     * 住宿保存数据处理
     *
     * @param returnParams
     * @param params
     */
    public static void cleanHotelSave(Map<String, Object> returnParams, Map<String, Object> params) {
        JSONObject detail = (JSONObject) returnParams.getOrDefault("data", new JSONObject());
        try {

            if (!"0".equals(detail.getString("errno"))) {
                returnParams.put("errorMsg", detail.getString("errmsg"));
                return;
            }
            JSONObject data = detail.getJSONObject("data");

            // hotelInfo must be a JSON string in params; a missing value makes the put below fail,
            // and the catch reports a save failure.
            JSONObject hotelInfo = JSONObject.parseObject((String) params.get("hotelInfo"));
            // The order id from the reply is added to the caller's hotel description, which is
            // returned as the new info.
            hotelInfo.put("order_id", data.getString("order_id"));

            returnParams.put("info", hotelInfo.toJSONString());
            returnParams.put("errorMsg", "");
        } catch (Exception e) {
            returnParams.put("errorMsg", "fail to save ,retry please");
            logger.info("cleanHotelSave error", e);

        }
    }

    /**
     * 住宿提交数据处理
     *
     * @param returnParams
     * @param params
     */
    public static void cleanHotelSubmit(Map<String, Object> returnParams, Map<String, Object> params) {
        JSONObject detail = (JSONObject) returnParams.getOrDefault("data", new JSONObject());
        try {
            if (!"0".equals(detail.getString("errno"))) {
                returnParams.put("errorMsg", detail.getString("errmsg"));
                return;
            }
            // On success, the submitted hotelInfo is passed back as info unchanged.
            returnParams.put("info", params.get("hotelInfo"));
            returnParams.put("errorMsg", "");
        } catch (Exception e) {
            returnParams.put("errorMsg", "fail to submit,retry please");
            logger.info("cleanHotelSubmit error", e);
        }
    }

    /**
     * 机票校验
     *
     * @param returnParams
     * @param params
     */
    public static void cleanFlightCheck(Map<String, Object> returnParams, Map<String, Object> params) {
        JSONObject detail = (JSONObject) returnParams.getOrDefault("data", new JSONObject());
        try {
            if (!"0".equals(detail.getString("errno"))) {
                returnParams.put("errorMsg", detail.getString("errmsg"));
                return;
            }
            // The flight check returns no data of its own; a zero errno passes flightInfo back as
            // info.
            returnParams.put("info", params.get("flightInfo"));
            returnParams.put("errorMsg", "");
        } catch (Exception e) {
            returnParams.put("errorMsg", "fail to flight validator,retry please");
            logger.info("cleanFlightCheck error", e);
        }
    }

    /**
     * 机票价格获取
     *
     * @param returnParams
     * @param params
     */
    public static void cleanFlightPrice(Map<String, Object> returnParams, Map<String, Object> params) {
        JSONObject detail = (JSONObject) returnParams.getOrDefault("data", new JSONObject());
        try {
            if (!"0".equals(detail.getString("errno"))) {
                returnParams.put("errorMsg", detail.getString("errmsg"));
                return;
            }
            // flightInfo is the offer built by cleanFlightSearch. Its sale_price is the undivided
            // value, which is matched as text against each route price below.
            JSONObject flightInfo = JSONObject.parseObject((String) params.get("flightInfo"));
            String salePrice = flightInfo.getString("sale_price");
            JSONObject data = detail.getJSONObject("data");
            JSONArray price_list = data.getJSONArray("price_list");
            if (null == price_list || price_list.size() == 0) {
                returnParams.put("errorMsg", "fail to flight Price,retry please");
                return;
            }
            String booking_sign = null;
            BigDecimal total_fee = BigDecimal.ZERO;
            for (int i = 0; i < price_list.size(); i++) {
                JSONObject price = price_list.getJSONObject(i);
                JSONArray flightRoutePriceList = price.getJSONArray("flight_route_price_list");
                for (int i2 = 0; i2 < flightRoutePriceList.size(); i2++) {
                    JSONObject flightSearchRoutePriceItem = flightRoutePriceList.getJSONObject(i2);
                    JSONObject adultPriceInfo = flightSearchRoutePriceItem.getJSONObject("adult_price_info");

                    // The break leaves only the inner loop, so a match in a later price_list entry
                    // replaces an earlier one. The last matching entry's booking_sign and fee are
                    // used.
                    if (null != salePrice && salePrice.equals(adultPriceInfo.getString("sale_price"))) {
                        booking_sign = price.getString("booking_sign");
                        // Unlike the search total, nothing is divided by 100 here, and the service
                        // fee is read from the route price item. Example: 85050 + 5000 + 5000 +
                        // 1550 = 96600.
                        total_fee = adultPriceInfo.getBigDecimal("sale_price")
                                .add(adultPriceInfo.getBigDecimal("construction_cost"))
                                .add(adultPriceInfo.getBigDecimal("fuel_cost"))
                                .add(flightSearchRoutePriceItem.getBigDecimal("es_service_fee"));
                        break;
                    }
                }
            }
            // With no sale_price match, booking_sign stays null and the call fails, so total_fee
            // is never returned as zero.
            if (null == booking_sign) {
                returnParams.put("errorMsg", "fail to flight Price, booking_sign is null,retry please");
                return;
            }
            // booking_sign and total_fee are added to the offer, which the later save step
            // receives as flightInfo.
            flightInfo.put("booking_sign", booking_sign);
            flightInfo.put("total_fee", total_fee);
            returnParams.put("info", flightInfo.toJSONString());
            returnParams.put("errorMsg", "");
        } catch (Exception e) {
            returnParams.put("errorMsg", "fail to flight Price,retry please");
            logger.info("cleanFlightPrice error", e);
        }
    }

    /**
     * 机票保存
     *
     * @param returnParams
     * @param params
     */
    public static void cleanFlightSave(Map<String, Object> returnParams, Map<String, Object> params) {
        JSONObject detail = (JSONObject) returnParams.getOrDefault("data", new JSONObject());
        try {
            if (!"0".equals(detail.getString("errno"))) {
                returnParams.put("errorMsg", detail.getString("errmsg"));
                return;
            }
            JSONObject data = detail.getJSONObject("data");
            JSONObject flightInfo = JSONObject.parseObject((String) params.get("flightInfo"));
            // A reply without order_id is treated as a failed save even though errno was "0".
            if (null == data.getString("order_id")) {
                returnParams.put("errorMsg", "fail to flight saved, order_id is null,please retry");
                return;
            }
            // The order id is added to the flightInfo carried forward to payment.
            flightInfo.put("order_id", data.getString("order_id"));
            returnParams.put("info", flightInfo.toJSONString());
            returnParams.put("errorMsg", "");

        } catch (Exception e) {
            returnParams.put("errorMsg", "fail to flight saved,please retry");
            logger.info("cleanFlightSave error", e);
        }
    }

    /**
     * 机票支付
     *
     * @param returnParams
     * @param params
     */
    public static void cleanFlightPay(Map<String, Object> returnParams, Map<String, Object> params) {
        JSONObject detail = (JSONObject) returnParams.getOrDefault("data", new JSONObject());
        try {
            if (!"0".equals(detail.getString("errno"))) {
                returnParams.put("errorMsg", detail.getString("errmsg"));
                return;
            }
            // The reply's body is not read; flightInfo is reparsed and reserialized as info, so a
            // missing or malformed string ends in the payment errorMsg.
            JSONObject flightInfo = JSONObject.parseObject((String) params.get("flightInfo"));
            returnParams.put("info", flightInfo.toJSONString());
            returnParams.put("errorMsg", "");
        } catch (Exception e) {
            returnParams.put("errorMsg", "fail to flight payed,please retry");
            logger.info("cleanFlightPay error", e);
        }
    }
}
