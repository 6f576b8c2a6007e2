/*
 * Converts a travel request bill into DiDi approval requests and sends them. convert dispatches on
 * the syncStatus param: "1" and "3" build a create payload through convertPushBill, and "2" builds
 * a cancel payload through convertStatusChange. batPushProcess serializes that payload, picks the
 * matching URL from ExternalConstants.DIDIURLMAP, posts it, and records the request, URL, response
 * and status in the inherited tripSyncLogParam. On success it saves a mapping from the bill number
 * to the DiDi approval_id, which later cancel and update payloads read back. Every payload carries
 * a sign that DiDiServiceUtil.genSign computes from a separate signMap, so the signed fields and
 * the sent fields have to be kept in step.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.model.JourneyModel;
import kd.fi.er.business.trip.model.MulwaytoModel;
import kd.fi.er.business.trip.model.TripReqbillModel;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.service.function.AbstractTripReqBillInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiTripCarRegulationUtil;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.common.ExternalConstants;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;

/**
 * 滴滴同步出差申请单
 * 推送单据接口
 */
@SdkDeprecated
public class DiDiTripReqBillInvoke extends AbstractTripReqBillInvoke<JSONObject> {
    private final static Log logger = LogFactory.getLog(DiDiTripReqBillInvoke.class);

    /**审批单类型，默认值为 1 */
    private static int APPROVAL_TYPE = 1;

    /**
     * Public no-argument constructor that sets no state. All inputs arrive later through the
     * inherited params, tripSyncLogParam and getInnerData.
     */
    @SdkDeprecated
    public DiDiTripReqBillInvoke() {
    }

    /**
     * The enum name returned here is the server value in every mapping query and delete. It also
     * selects the service info and the control settings and is written into log params. Rows saved
     * under one name are not matched by queries that use another.
     */
    @Override
    protected String supplier() {
        return Supplier.DIDI.name();
    }

    /**
     * Dispatches on the String param syncStatus; any value other than "1", "2" or "3" yields null.
     * A null syncStatus makes the switch throw a NullPointerException, so the param must be set
     * before convert runs. A null result is what batPushProcess treats as nothing to send.
     */
    @SdkDeprecated
    @Override
    protected Object convert(Object value) {
        // 新增修改
        String syncStatus = (String) getParams().get("syncStatus");
        switch (syncStatus) {
            case "1":
            case "3":
                return convertPushBill(value);
            case "2":
                return convertStatusChange((TripReqbillModel) value);
            default:
                return null;
        }

    }

    /**
     * 新增-数据转换
     *
     * @param info
     * @return
     */
    protected JSONObject convertPushBill(Object info) { return convertPushBill(info, false); }

    /**
     * 新增/修改-数据转换
     *
     * @param info
     * @param updateFlag
     * @return
     */
    @SdkDeprecated
    protected JSONObject convertPushBill(Object info, boolean updateFlag) {

        // The cast has no check, so info must be a TripReqbillModel. Both push and update paths
        // pass the bill model here.
        TripReqbillModel reqbill = (TripReqbillModel) info;

        // The local bill number is sent as out_approval_id. batPushProcess reads it back from the
        // request JSON to key the mapping row.
        String out_approval_id = reqbill.getBillNo();
        logger.info("商旅集成,滴滴出差申请单,推送单据,开始数据转换,出差单号:" + out_approval_id);
        // The appkey, orationid and reservedfield1 entries feed client_id, company_id and the
        // second argument of genSign.
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());

        String client_id = supplierMap.get("appkey");
        String company_id = supplierMap.get("orationid");
        // A null token makes this method set status "B" and return null, which batPushProcess
        // turns into "300" without sending anything.
        String access_token = DiDiServiceUtil.getCacheToken(new Date());
        if (access_token == null) {
            tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("商旅集成，出差单号：%s，获取滴滴token为空，请检查配置!", "DiDiTripReqBillInvoke_0", "fi-er-business",
                new Object[0]), out_approval_id));
            tripSyncLogParam.setStatus("B");
            return null;
        }

        // Hyphenated phones are rewritten before the regulation lookup. For example,
        // "86-13800000000" becomes "+86 13800000000", and a phone without a hyphen passes through
        // unchanged.
        String phone = reqbill.getApplyEmpPhone();
        if (phone != null && phone.contains("-")) {
            phone = "+" + phone.replace("-", " ");
        }
        String regulation_id = DiDiTripCarRegulationUtil.getUserTripCarRegulation(phone, "2");
        // A blank regulation id aborts the conversion the same way as a missing token: status "B"
        // and a null result.
        if (StringUtils.isBlank(regulation_id)) {
            tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("商旅集成，出差单号：%s，获取出差用车制度为空，请检查配置!", "DiDiTripReqBillInvoke_1", "fi-er-business",
                new Object[0]), out_approval_id));
            tripSyncLogParam.setStatus("B");
            return null;
        }

        // After the rewrite above, no hyphen remains, so this second rewrite leaves the phone as
        // it is.
        if (phone != null && phone.contains("-")) {
            phone = "+" + phone.replace("-", " ");
        }

        int approval_type = APPROVAL_TYPE;
        String reason = reqbill.getDesc();
        // The timestamp is in seconds: 1700000000999 ms gives "1700000000". The same string goes
        // into signMap and tripReqObj, so the signed value equals the sent one.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);

        // signMap mirrors tripReqObj. travel_detail and passenger_list are stored here as JSON
        // text, while tripReqObj holds the JSON objects themselves.
        HashMap<String, Object> signMap = new HashMap<>();
        signMap.put("client_id", client_id);
        signMap.put("company_id", company_id);
        signMap.put("access_token", access_token);
        signMap.put("regulation_id", regulation_id);
        signMap.put("out_approval_id", out_approval_id);
        signMap.put("phone", phone);
        signMap.put("type", 1);
        signMap.put("executive_regulation_type", 3);

        //预算中心
        QFilter uFilter = new QFilter("server", "=", supplier());
        uFilter.and(new QFilter("datatype", "=", "bos_org"));
        Set<Long> orgIds = new HashSet<>(8);
        orgIds.add(reqbill.getCompanyId());
        orgIds.add(reqbill.getDeptId());
        orgIds.add(reqbill.getCostCompanyId());
        orgIds.add(reqbill.getCostdeptId());
        uFilter.and(new QFilter("innerdataid", "in", orgIds));
        Map<Object, Object> dataOrgMappingMap =
            TripSyncDataMappingUtil.getDataMappingMapByFilter(uFilter, "innerdataid", "outdataid");
        Object budgetCenterId = null;
        // getBudgetCenterId runs only when at least one org mapping was found. Otherwise no
        // budget_center_id key is sent at all.
        if (dataOrgMappingMap.size() > 0) {
            budgetCenterId = TripSyncDataMappingUtil.getBudgetCenterId(null, reqbill, dataOrgMappingMap);
        }

        if (budgetCenterId != null) {
            signMap.put("budget_center_id", budgetCenterId);
        }

        signMap.put("approval_type", approval_type);
        // The reason is trimmed identically in both maps so the signed and sent values match.
        signMap.put("reason", reason.trim());
        // Returns an empty JSON object when the bill has no journeys, and that empty object is
        // still sent.
        JSONObject travelDetailInfo = converTravelDetailInfo(reqbill);
        signMap.put("travel_detail", travelDetailInfo.toString());
        signMap.put("timestamp", timestamp);

        JSONArray companions = setCompanions(reqbill);
        signMap.put("passenger_list", companions.toString());

        // setAccountEntity returns null when its config is 0, and the key is then left out of both
        // maps.
        JSONArray budgetCenterListJson = setAccountEntity(reqbill);
        if (budgetCenterListJson != null) {
            signMap.put("budget_center_list", budgetCenterListJson);
        }

        JSONObject tripReqObj = new JSONObject();

        // Only the update path sends approval_id. The mapping saved for this bill number takes
        // precedence over an approval_id param, and if neither exists the update goes out without
        // one.
        if (updateFlag) {
            QFilter updateFilter = new QFilter("server", "=", supplier());
            updateFilter.and(new QFilter("datatype", "=", "er_tripreq"));
            updateFilter.and(new QFilter("number", "=", out_approval_id));
            Map<Object, Object> updateDataOrgMappingMap =
                TripSyncDataMappingUtil.getDataMappingMapByFilter(updateFilter, "number", "outdataid");
            Object existingApprovalId = updateDataOrgMappingMap.get(out_approval_id);
            if (existingApprovalId != null) {
                signMap.put("approval_id", existingApprovalId);
                tripReqObj.put("approval_id", existingApprovalId);
            } else if (null != this.params.get("approval_id")) {
                signMap.put("approval_id", this.params.get("approval_id"));
                tripReqObj.put("approval_id", this.params.get("approval_id"));
            }
        }
        // The sent values repeat the signMap entries. The sign below is computed only from
        // signMap, so a field added to one map and not the other ends up unsigned, or signed but
        // not sent.
        tripReqObj.put("client_id", client_id);
        tripReqObj.put("company_id", company_id);
        tripReqObj.put("access_token", access_token);
        tripReqObj.put("timestamp", timestamp);
        tripReqObj.put("regulation_id", regulation_id);
        tripReqObj.put("out_approval_id", out_approval_id);
        tripReqObj.put("phone", phone);
        tripReqObj.put("approval_type", approval_type);
        tripReqObj.put("type", 1);
        tripReqObj.put("executive_regulation_type", 3);

        if (budgetCenterId != null) {
            tripReqObj.put("budget_center_id", budgetCenterId);
        }

        tripReqObj.put("reason", reason.trim());
        tripReqObj.put("travel_detail", travelDetailInfo);
        tripReqObj.put("passenger_list", companions);
        if (budgetCenterListJson != null) {
            tripReqObj.put("budget_center_list", budgetCenterListJson);
        }

        // The hook runs after both maps are filled and before signing, so entries a subclass adds
        // to signMap are covered by the sign.
        this.customizePushBillParams(reqbill, signMap, tripReqObj);

        // The sign is computed last and added to tripReqObj only; it is not itself one of the
        // signed fields.
        String tripreqSignKey = DiDiServiceUtil.genSign(signMap, supplierMap.get("reservedfield1"));

        // 签名
        tripReqObj.put("sign", tripreqSignKey);
        return tripReqObj;

    }

    /**
     * 自定义推送单据参数
     *
     * @param reqbill  出差申请单
     * @param signMap  签名参数
     * @param tripReqObj  请求对象
     */
    protected void customizePushBillParams(final TripReqbillModel reqbill,
                                           final HashMap<String, Object> signMap,
                                           final JSONObject tripReqObj) {

    }

    /**
     * Builds passenger_list. When the config "Reservation_ personnel_range" is true, it gathers
     * traveler numbers from every journey plus the creator and applicant numbers, then keeps only
     * users found in bos_user, taking names from those records. Otherwise it lists the creator and
     * applicant straight from the bill.
     */
    private JSONArray setCompanions(TripReqbillModel reqbill) {

        // 预订人员范围参数
        boolean paramValue = TripSyncConfigUtil.getBoolean("Reservation_ personnel_range", Boolean.FALSE);
        JSONArray jsonArray = new JSONArray();
        if (paramValue) {
            List<JourneyModel> journeyModelList = reqbill.getJourneyModelList();
            int size = journeyModelList.size();
            // Each journey's set removes duplicates within that journey, but the same number can
            // appear again from another journey. The IN query still returns each user only once.
            List<String> userNumberList = Lists.newArrayListWithCapacity(16);
            for (int i = 0; i < size; i++) {
                JourneyModel journeyModel = journeyModelList.get(i);
                Set<DynamicObject> travelers = journeyModel.getTravelers();
                Set<String> travelNumberSet =
                    travelers.stream().filter(traveler -> StringUtils.isNotEmpty(traveler.getString("number")))
                        .map(traveler -> traveler.getString("number")).collect(Collectors.toSet());
                userNumberList.addAll(travelNumberSet);
            }
            // The creator and applicant are appended only when not already gathered from the
            // travelers.
            if (!userNumberList.contains(reqbill.getCreatEmpNum())) {
                userNumberList.add(reqbill.getCreatEmpNum());
            }

            if (!userNumberList.contains(reqbill.getApplyEmpNum())) {
                userNumberList.add(reqbill.getApplyEmpNum());
            }

            if (CollectionUtils.isEmpty(userNumberList)) {
                return jsonArray;
            }
            //如果单据中的出差人员在系统中不存在，会导致查不出，请确保单据中的人员信息与系统一致
            DynamicObjectCollection users = QueryServiceHelper.query("bos_user", "number,name,id",
                new QFilter[] {new QFilter("number", "in", userNumberList)});
            // One entry per user returned by the query, with the same fixed member_type and
            // passenger_type as the branch below.
            for (DynamicObject user : users) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("member_type", "1");
                jsonObject.put("passenger_type", "0");
                jsonObject.put("employee_number", user.getString("number"));
                jsonObject.put("passenger_name", user.getString("name"));
                jsonArray.add(jsonObject);
            }
        } else {
            String creatEmpNum = reqbill.getCreatEmpNum();
            String applyEmpNum = reqbill.getApplyEmpNum();
            // Equal, non-empty numbers give one passenger: creator "E001" and applicant "E001"
            // yield a single entry. Any other case, including one empty number, yields two
            // entries, creator first.
            if (StringUtils.isNotEmpty(creatEmpNum) && StringUtils.isNotEmpty(applyEmpNum)
                && creatEmpNum.equals(applyEmpNum)) {

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("member_type", "1");
                jsonObject.put("passenger_type", "0");
                jsonObject.put("employee_number", creatEmpNum);
                jsonObject.put("passenger_name", reqbill.getCreatEmpName());
                jsonArray.add(jsonObject);

            } else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("member_type", "1");
                jsonObject.put("passenger_type", "0");
                jsonObject.put("employee_number", creatEmpNum);
                jsonObject.put("passenger_name", reqbill.getCreatEmpName());
                jsonArray.add(jsonObject);

                jsonObject = new JSONObject();
                jsonObject.put("member_type", "1");
                jsonObject.put("passenger_type", "0");
                jsonObject.put("employee_number", applyEmpNum);
                jsonObject.put("passenger_name", reqbill.getApplyEmpName());
                jsonArray.add(jsonObject);
            }
        }
        return jsonArray;

    }

    /**
     * The overall start comes from the first journey's start date and the end from the last
     * journey's end date, so the list is taken to be in trip order. For example, journeys spanning
     * day1–day3 and day4–day6 give day1 to day6.
     */
    private JSONObject converTravelDetailInfo(TripReqbillModel reqbill) {
        JSONObject travelDetailInfo = new JSONObject();
        List<JourneyModel> tripentryList = reqbill.getJourneyModelList();
        if (tripentryList != null && tripentryList.size() > 0) {
            Date firstStartDate = tripentryList.get(0).getStartDate();
            Date endStartDate = tripentryList.get(tripentryList.size() - 1).getEndDate();
            //获取出差申请单的差旅控制策略
            DynamicObject tripControlsetting = TripCommonUtil.getTripControlSettings(reqbill.getCompanyId(),
                supplier());
            //出发城市、到达城市规则，默认为 1
            int start_city_rule = 1;
            int end_city_rule = 1;
            // Both city rules default to 1 and are overridden from the control settings when
            // present. A non-numeric setting throws NumberFormatException.
            if (null != tripControlsetting && null != tripControlsetting.getString("startcityrule")) {
                start_city_rule = Integer.parseInt(tripControlsetting.getString("startcityrule"));
            }
            if (null != tripControlsetting && null != tripControlsetting.getString("endcityrule")) {
                end_city_rule = Integer.parseInt(tripControlsetting.getString("endcityrule"));
            }

            // paramMap carries the overall dates. Only the single-trip mode of getTrips uses them.
            HashMap<String, Object> paramMap = new HashMap<>();
            paramMap.put("start_date", TripCommonUtil.date2TimeStamp(firstStartDate, "yyyy-MM-dd"));
            paramMap.put("end_date", TripCommonUtil.date2TimeStamp(endStartDate, "yyyy-MM-dd"));
            // getTrips is reached only with a non-empty list here, so its per-journey branch
            // always has a first and last trip to build the return leg from.
            JSONArray trips = this.getTrips(new JSONArray(), tripentryList, paramMap);

            travelDetailInfo.put("start_date", TripCommonUtil.date2TimeStamp(firstStartDate, "yyyy-MM-dd"));
            travelDetailInfo.put("end_date", TripCommonUtil.date2TimeStamp(endStartDate, "yyyy-MM-dd"));
            travelDetailInfo.put("trips", trips);
            travelDetailInfo.put("start_city_rule", start_city_rule);
            travelDetailInfo.put("end_city_rule", end_city_rule);
        }
        return travelDetailInfo;
    }

    /**
     * When the config dtrip_to_citys is 1, builds one trip from the first journey's departure
     * city, covering the overall dates and listing every touched city in to_citys. Otherwise it
     * builds one trip per journey plus a closing return leg.
     */
    private JSONArray getTrips(JSONArray trips, List<JourneyModel> tripentryList, Map<String, Object> paramMap) {
        int dtrip_to_citys = TripSyncConfigUtil.getIntValue("dtrip_to_citys", 0);
        if (dtrip_to_citys == 1) {
            JSONObject tripObj = new JSONObject();
            if (tripentryList == null || tripentryList.size() == 0) {
                logger.info("商旅集成,滴滴出差申请单,tripentryList为空");
                return trips;
            }
            JourneyModel tripentry = tripentryList.get(0);
            tripObj.put("departure_city", tripentry.getFromCity());
            // getDiDiCityId returns a map keyed by the internal city id, so reading it with the
            // same id yields the DiDi id, or null when no mapping exists.
            tripObj.put("departure_city_id", TripCityUtil.getDiDiCityId(tripentry.getFromCityID()).get(tripentry.getFromCityID()));
            tripObj.put("start_date", paramMap.get("start_date"));
            tripObj.put("end_date", paramMap.get("end_date"));
            tripObj.put("trip_type", "1,2");
            tripObj.put("to_citys", getToCitys(tripentryList));
            trips.add(tripObj);

        } else {
            // Each journey becomes one trip with its own dates converted by date2TimeStamp and the
            // same trip_type as the single-trip mode.
            for (int i = 0; i < tripentryList.size(); i++) {
                JSONObject tripObj = new JSONObject();
                JourneyModel tripentry = tripentryList.get(i);
                tripObj.put("departure_city_id", TripCityUtil.getDiDiCityId(tripentry.getFromCityID()).get(tripentry.getFromCityID()));
                tripObj.put("destination_city_id", TripCityUtil.getDiDiCityId(tripentry.getToCityID()).get(tripentry.getToCityID()));
                tripObj.put("departure_city", tripentry.getFromCity());
                tripObj.put("destination_city", tripentry.getToCity());
                tripObj.put("start_date", TripCommonUtil.date2TimeStamp(tripentry.getStartDate(), "yyyy-MM-dd"));
                tripObj.put("end_date", TripCommonUtil.date2TimeStamp(tripentry.getEndDate(), "yyyy-MM-dd"));
                tripObj.put("trip_type", "1,2");
                trips.add(tripObj);
            }
            //追加一段从最后目的城市返回首个出发城市的返程行程
            JSONObject tripObj = new JSONObject();
            tripObj.put("departure_city_id", trips.getJSONObject(trips.size() - 1).getString("destination_city_id"));
            tripObj.put("destination_city_id", trips.getJSONObject(0).getString("departure_city_id"));
            tripObj.put("departure_city", trips.getJSONObject(trips.size() - 1).getString("destination_city"));
            tripObj.put("destination_city", trips.getJSONObject(0).getString("departure_city"));
            tripObj.put("start_date", trips.getJSONObject(trips.size() - 1).getString("end_date"));
            tripObj.put("end_date", trips.getJSONObject(trips.size() - 1).getString("end_date"));
            tripObj.put("trip_type", "1,2");
            trips.add(tripObj);
        }
        return trips;
    }

    /**
     * 途径城市
     *
     * @param tripentryList
     * @return
     */
    private Object getToCitys(List<JourneyModel> tripentryList) {
        // Collects the departure and destination ids of every journey plus each mulwayto
        // destination, with duplicates removed by the set. The cities are then loaded from the
        // er_city cache.
        JSONArray to_citys = new JSONArray();
        HashSet<Long> toCitySet = new HashSet<>();
        for (JourneyModel journeyModel : tripentryList) {
            toCitySet.add(journeyModel.getFromCityID());
            toCitySet.add(journeyModel.getToCityID());

            Set<MulwaytoModel> mulwaytos = journeyModel.getMulwaytos();
            if (mulwaytos == null) {
                continue;
            }
            for (Object obj : mulwaytos) {
                if (obj != null) {
                    MulwaytoModel mulwayto = (MulwaytoModel) obj;
                    toCitySet.add(mulwayto.getToCityID());
                }
            }
        }
        QFilter filter = new QFilter("id", "in", toCitySet);
        Map<Object, DynamicObject> cities = BusinessDataServiceHelper.loadFromCache("er_city",
            "id,didicityid,admindivisionid.name", new QFilter[] {filter});
        if (cities == null) {
            return to_citys;
        }
        // Cities without an administrative division name are skipped. Each remaining city emits
        // its DiDi city id with the division name, so two cities in one division give two entries
        // with the same name. Order follows the loaded map, not the journeys.
        for (DynamicObject city : cities.values()) {
            DynamicObject admindivisionid = city.getDynamicObject("admindivisionid");
            if (admindivisionid == null || StringUtils.isBlank(admindivisionid.getString("name"))) {
                continue;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", city.getLong("didicityid"));
            jsonObject.put("name", admindivisionid.getString("name"));
            to_citys.add(jsonObject);
        }
        return to_citys;
    }

    /**
     * 取消-数据转换
     */
    private JSONObject convertStatusChange(TripReqbillModel reqbill) {

        // Builds the cancel payload, which needs the saved mapping from bill number to DiDi
        // approval id.
        String out_approval_id = reqbill.getBillNo();
        logger.info("商旅集成,滴滴出差申请单,取消单据,开始数据转换,出差单号:" + out_approval_id);
        // 根据单号查询滴滴出差申请单iD

        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
        String client_id = supplierMap.get("appkey");
        String company_id = supplierMap.get("orationid");
        // A missing token sets status "B" and returns null, exactly as in the push conversion.
        String access_token = DiDiServiceUtil.getCacheToken(new Date());

        if (access_token == null) {
            tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("商旅集成，出差单号：%s，获取滴滴token为空，请检查配置!", "DiDiTripReqBillInvoke_0", "fi-er-business",
                new Object[0]), out_approval_id));
            tripSyncLogParam.setStatus("B");
            return null;
        }

        QFilter uFilter = new QFilter("server", "=", supplier());
        uFilter.and(new QFilter("datatype", "=", "er_tripreq"));
        uFilter.and(new QFilter("number", "=", out_approval_id));

        Map<Object, Object> dataTripReqMappingMap =
            TripSyncDataMappingUtil.getDataMappingMapByFilter(uFilter, "number", "outdataid");
        // No mapping means the bill was never pushed successfully. The method returns null without
        // changing the log status.
        if (dataTripReqMappingMap == null || dataTripReqMappingMap.size() <= 0
            || dataTripReqMappingMap.get(out_approval_id) == null) {
            return null;
        }

        Object tripReqBillId = dataTripReqMappingMap.get(out_approval_id);
        // The mapping value is non-null here, so String.valueOf yields its text form, such as
        // "123" for a Long 123.
        String approval_id = String.valueOf(tripReqBillId);
        if (approval_id == null || StringUtils.isEmpty(approval_id)) {
            tripSyncLogParam.setMessage(String.format(ResManager.loadKDString(
                "商旅集成，出差单号：%s，获取滴滴侧出差申请单id为空，该单据尚未推送,暂不需要取消!",
                "DiDiTripReqBillInvoke_2", "fi-er-business", new Object[0]), out_approval_id));
            tripSyncLogParam.setStatus("A");
            return null;
        }

        String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);

        // Unlike the push payload, the cancel body is built from signMap itself, so the signed
        // fields and sent fields are the same entries. is_force is always 1.
        HashMap<String, Object> signMap = new HashMap<>();
        signMap.put("client_id", client_id);
        signMap.put("company_id", company_id);
        signMap.put("access_token", access_token);
        signMap.put("approval_id", approval_id);
        signMap.put("timestamp", timestamp);
        signMap.put("is_force", 1);
        String tripreqCloseSignKey = DiDiServiceUtil.genSign(signMap, supplierMap.get("reservedfield1"));
        JSONObject tripreqCloseObj = new JSONObject(signMap);
        // The sign is added after genSign has run, so it is not part of the signed content.
        tripreqCloseObj.put("sign", tripreqCloseSignKey);
        return tripreqCloseObj;
    }

    /**
     * Returns "200" for success and "300" for failure. With a null payload nothing is posted, and
     * the result is "300" only when the conversion set status "B"; a cancel with no mapping
     * therefore reports "200".
     */
    @Override
    protected String batPushProcess(Object value) {

        if (value == null) {
            String code = "200";
            if (tripSyncLogParam.getStatus().equals("B")) {
                code = "300";
            }
            return code;
        }

        // DisableCircularReferenceDetect stops fastjson from writing "$ref" placeholders when the
        // same object is referenced twice in the payload.
        String jsonStr = JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);

        String url = "";
        //新增修改
        String syncStatus = (String) getParams().get("syncStatus");
        switch (syncStatus) {
            case "1":
            case "3":
                url = ExternalConstants.DIDIURLMAP.get("approvalAddKey");
                break;
            case "2":
                url = ExternalConstants.DIDIURLMAP.get("approvalCancelKey");
                break;
            default:
                break;
        }

        tripSyncLogParam.setRequestdata(value);
        tripSyncLogParam.setRequesturl(url);

        // The response is logged before parsing. An unparsable or null response leaves
        // resultJsonObject null and falls to the failure branch.
        String result = HttpRetryServiceHelper.PostData(url, jsonStr);
        tripSyncLogParam.setResponsedata(result);
        JSONObject resultJsonObject = JSONObject.parseObject(result);
        List dataMappingList = new ArrayList<>();
        // errno 0 is plain success. The other accepted code is handled, per the code's own
        // comment, as an approval that already exists on the DiDi side, whose id is taken from
        // errmsg and then updated.
        if (resultJsonObject != null
            && (resultJsonObject.getIntValue("errno") == 0 || resultJsonObject.getIntValue("errno") == 50506)) {

            if (resultJsonObject.getIntValue("errno") == 50506) {
                logger.info("didi update api");
                //从 errmsg 括号中提取已存在的审批单id
                String errmsg = resultJsonObject.getString("errmsg");
                if (null == errmsg) {
                    logger.info("商旅集成，滴滴出差申请单同步：{}", resultJsonObject.toJSONString());
                    return "300";
                }
                // Keeps the text from the last "(" up to the last ")", and the loop below keeps
                // only digits. For example, "x(id:123)" gives "(id:123" and then "123".
                errmsg = errmsg.substring(errmsg.lastIndexOf("("), errmsg.lastIndexOf(")"));
                if (null == errmsg) {
                    logger.info("商旅集成，滴滴出差申请单同步：{}", resultJsonObject.toJSONString());
                    return "300";
                }
                StringBuilder sb = new StringBuilder();
                for (char c : errmsg.toCharArray()) {
                    if (Character.isDigit(c)) {
                        sb.append(c);
                    }
                }
                //删除本地旧的映射关系后重新保存
                dealData(jsonStr);
                TripSyncDataMappingModel tripSyncDataMappingModel =
                    new TripSyncDataMappingModel("er_tripreq", supplier());
                String outdataid = sb.toString();
                JSONObject reqJson = JSONObject.parseObject(jsonStr);
                String out_approval_id = reqJson.getString("out_approval_id");
                tripSyncDataMappingModel.setNumber(out_approval_id);
                tripSyncDataMappingModel.setOutdataid(Long.parseLong(outdataid));
                dataMappingList.add(tripSyncDataMappingModel);
                TripSyncDataMappingUtil.saveTripSyncDataMapping(dataMappingList);
                // The order matters here. The mapping was saved just above, so the update
                // conversion finds the recovered approval id in it and sends approval_id.
                Object updateValue = redealJson();
                String updateJsonStr =
                    JSON.toJSONString(updateValue, SerializerFeature.DisableCircularReferenceDetect);
                // The update call gets its own log param, saved immediately. Its success or
                // failure does not change the "200" returned to the caller.
                TripSyncLogParam updateTripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(), supplier(),
                    function());

                String updateUrl = ExternalConstants.DIDIURLMAP.get("approvalUpdateKey");
                updateTripSyncLogParam.setRequestdata(updateValue);
                updateTripSyncLogParam.setBillno(out_approval_id);
                updateTripSyncLogParam.setRequesturl(updateUrl);

                String updateResult = HttpRetryServiceHelper.PostData(updateUrl, updateJsonStr);
                updateTripSyncLogParam.setResponsedata(updateResult);
                JSONObject updateResultJsonObject = JSONObject.parseObject(updateResult);
                if (updateResultJsonObject != null && updateResultJsonObject.getIntValue("errno") == 0) {
                    updateTripSyncLogParam.setStatus("A");
                } else {
                    updateTripSyncLogParam.setStatus("B");
                }
                TripSyncLogUtils.saveErrorLog(Collections.singletonList(updateTripSyncLogParam));
                return "200";
            }

            tripSyncLogParam.setStatus("A");
            // Only create and update store a mapping. For cancel, the list stays empty and the
            // save below receives nothing.
            if (StringUtils.equals(syncStatus, "1") || StringUtils.equals(syncStatus, "3")) {

                dealData(jsonStr);

                TripSyncDataMappingModel tripSyncDataMappingModel = new TripSyncDataMappingModel("er_tripreq",
                    supplier());
                // 滴滴侧通过接口返回ApprovalId
                JSONObject data = JSON.parseObject(JSON.toJSONString(resultJsonObject.get("data")));
                String outdataid = data.getString("approval_id");
                // 当前出差申请单的Number
                String billNo = JSON.parseObject(JSON.toJSONString(value)).getString("out_approval_id");
                tripSyncDataMappingModel.setNumber(billNo);
                tripSyncDataMappingModel.setOutdataid(Long.parseLong(outdataid));
                dataMappingList.add(tripSyncDataMappingModel);

            }

            TripSyncDataMappingUtil.saveTripSyncDataMapping(dataMappingList);
            return "200";
        } else {
            tripSyncLogParam.setStatus("B");
            return "300";
        }

    }

    /**
     * Deletes every mapping row of this supplier whose number equals the request's
     * out_approval_id, whatever its datatype, inside a required transaction. A failing delete
     * marks the transaction for rollback and rethrows wrapped in a RuntimeException.
     */
    private void dealData(String jsonStr) {
        JSONObject jsonObject = JSONObject.parseObject(jsonStr);
        if (jsonObject != null) {
            String applyNumber = jsonObject.getString("out_approval_id");
            //删除关联表，推送错误节点时会有脏数据，需要事务控制
            try (TXHandle txHandle = TX.required()) {
                try {
                    DeleteServiceHelper.delete("er_tripsync_datamapping",
                        new QFilter[] {new QFilter("server", "=", supplier()), new QFilter("number", "=", applyNumber)});
                } catch (Exception e1) {
                    txHandle.markRollback();
                    throw new RuntimeException(e1);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static String gbEncoding(final String s) {
        StringBuilder buf = new StringBuilder();
        char[] c = s.toCharArray();
        for (char tmp : c) {
            if (tmp > 255) {
                buf = buf.append("\\u").append(Integer.toHexString(tmp));
            } else {
                buf = buf.append(tmp);
            }
        }
        return buf.toString();
    }

    /**
     * 修改调用
     */
    private Object redealJson() {

        // Rebuilds the push payload from the same source bill with updateFlag true. getInnerData
        // must return a TripReqbillModel for the cast in convertPushBill.
        Object innerData = getInnerData();
        return this.convertPushBill(innerData, true);
    }

    /**
     * 按配置传递成本公司作为核算主体
     *
     * @see #convertPushBill
     * @param reqbill
     */
    private JSONArray setAccountEntity(TripReqbillModel reqbill) {
        // Returns null for a null bill or when the config Dtrip_Accounting_entity_synchronization
        // is 0. Otherwise it returns a one-entry list with sequence 3, the bill's getCostCompany
        // value and the cost company id as code.
        if (reqbill == null) {
            return null;
        }
        int paramValue = TripSyncConfigUtil.getIntValue("Dtrip_Accounting_entity_synchronization", 0,
            Arrays.asList(new Integer[] {0, 1}));
        if (paramValue == 0) {
            return null;
        }
        JSONArray list = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("sequence", 3);
        jsonObject.put("value", reqbill.getCostCompany());
        jsonObject.put("code", reqbill.getCostCompanyId());
        list.add(jsonObject);
        return list;
    }
}
