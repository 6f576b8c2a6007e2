/*
 * Pulls settled plane, train, car and hotel order data from the supplier's settlement endpoints
 * and turns each response into order models flagged as checking records. process either parses a
 * JSON string passed in params or calls getOrderUpdateDatas, which builds a typed query, posts it
 * with retries and returns the body only when its Status.Success flag is true. convert then takes
 * the non-empty settlement array and hands it to the matching converter. Each converter reads fee
 * switches from the sync configuration, computes totals, service fees and personal fees, calls the
 * inherited extension hook for every model, and finally merges rows that share an order number.
 * The inherited tripSyncLogParam is filled while the request runs, and convert writes the
 * collected order numbers into the inherited params map.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.HotelOrderModel;
import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.model.TrainOrderModel;
import kd.fi.er.business.trip.model.VehicleOrderModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.CTripPlaneOrderConvert;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CTripPropMapping;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripPropMapping;
import kd.fi.er.business.trip.util.CTripHotelUtil;
import kd.fi.er.business.trip.util.TripClassUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.utils.TripDataDealUtils;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;

/**
 * Description 携程订单更新
 */
@SdkDeprecated
public class CTripOrderUpdateInvoke extends CTripOrderInvoke {
    /**
     * Logger used only when conversion fails in convert, so the cause is kept before it is
     * replaced by a business exception.
     */
    private static final Log logger = LogFactory.getLog(CTripOrderUpdateInvoke.class);

    /**
     * Returns the raw response JSON. When params carries "jsondata", that string is parsed as it
     * is and no request is sent; otherwise the settlement query is built and posted. A null result
     * from the query is passed on to convert, which maps it to an empty list.
     */
    @Override
	protected JSONObject process(Map params) throws TripException {
        // The cast assumes "jsondata" holds a String; a value of any other type throws
        // ClassCastException here.
        String data = (String) params.get("jsondata");
        if (data != null) {
            return JSONObject.parseObject(data);
        } else {
            JSONObject dataJsonObject =  getOrderUpdateDatas(params);
            return dataJsonObject;
        }
    }

    /**
     * Builds and posts one settlement query for the businessType in params (PLANE, TRAIN, CAR or
     * HOTEL) and records the URL, request and response on the inherited tripSyncLogParam. It
     * returns the parsed body only on success; in every other case it marks the log status "B" and
     * returns null.
     */
    private JSONObject getOrderUpdateDatas(Map<String, String> params) {
        String businessType = params.get("businessType");
        JSONObject postJson = new JSONObject();
        // dayCountSign holds the configuration key for the default look-back window. It is only
        // read when neither explicit dates nor an order number are given.
        String dayCountSign = "";
        String url = "";
        // Read with default 0 and allowed values 0 and 1. With 0, every query is narrowed by a
        // type-specific pay or settlement filter. With 1, plane queries send PayType "ALL" and the
        // other types send no filter.
        int scope_settlement_data = TripSyncConfigUtil.getIntValue("scope_settlement_data", 0, Arrays.asList(0, 1));
        // Switching on a null businessType throws NullPointerException. An unknown value leaves
        // url and dayCountSign empty and adds no filter.
        switch (businessType) {
            case "PLANE":
                dayCountSign = "ctrip_getPlaneOrderT2_daycount";
                url = "https://ct.ctrip.com/switchapi/FlightOrderSettlement/GetCorpAccountFlightOrderSettlements?type=jso";
                // Only the plane query sends an explicit value for the wide scope; the train, car
                // and hotel branches simply leave their filter out when the switch is 1.
                if (scope_settlement_data == 0) {
                    postJson.put("PayType", "Y");
                } else {
                    postJson.put("PayType", "ALL");
                }
                break;
            case "TRAIN":
                dayCountSign = "ctrip_getTrainOrderT2_daycount";
                url = "https://ct.ctrip.com/switchapi/SettlementTrainOrder/SearchSettlementTrainOrderDetail";
                if (scope_settlement_data == 0) {
                    postJson.put("SettlementType", "M");
                }
                break;
            case "CAR":
                dayCountSign = "ctrip_getCarOrderT2_daycount";
                url = "https://ct.ctrip.com/switchapi/CarOrderSettlement/SearchSettlementCarOrderDetail";
                if (scope_settlement_data == 0) {
                    postJson.put("SelType", "M");
                }
                break;
            case "HOTEL":
                dayCountSign = "ctrip_getHotelOrderT2_daycount";
                url = "https://ct.ctrip.com/switchapi/SettlementHltOrder/SearchSettlementHltOrderDetail";
                if (scope_settlement_data == 0) {
                    postJson.put("PayType", "Y");
                }
                break;
            default:
                break;
        }
        // An order number narrows the query to one order and also becomes the bill id and bill
        // number in the sync log.
        if (null != params.get("ordernum")) {
            postJson.put("OrderID", params.get("ordernum"));
            //修改日志里面的账单id和订单id
            tripSyncLogParam.setBillid(params.get("ordernum"));
            tripSyncLogParam.setBillno(params.get("ordernum"));
        }
        // A non-empty batch number is sent as well. Because it is handled after the order number,
        // it overwrites the log's bill id and number when both are given.
        if (null != params.get("checkingbillnum") && !params.get("checkingbillnum").isEmpty()) {
            String billId = String.valueOf(params.get("checkingbillnum"));
            postJson.put("BatchNo", params.get("checkingbillnum"));
            //修改日志里面的账单id和订单id
            tripSyncLogParam.setBillid(billId);
            tripSyncLogParam.setBillno(billId);
        }
        String dateFromStr = "";
        String dateToStr = "";
        // Both dates must be present. They are parsed from the layout of java.util.Date.toString()
        // using the US locale, so day and month names parse whatever the server locale is, and are
        // then reformatted as yyyy-MM-dd strings.
        if (null != params.get("beginDate") && null != params.get("endDate")) {
            dateFromStr = TripCommonUtil.date2TimeStamp(
                    TripCommonUtil.strToDate(String.valueOf(params.get("beginDate")), "EEE MMM dd HH:mm:ss zzz yyyy",
                            Locale.US), "yyyy-MM-dd"
            );
            dateToStr = TripCommonUtil.date2TimeStamp(
                    TripCommonUtil.strToDate(String.valueOf(params.get("endDate")), "EEE MMM dd HH:mm:ss zzz yyyy",
                            Locale.US), "yyyy-MM-dd");
            // The same two keys are put again unconditionally after the if/else, with the same
            // strings, so those later puts decide what is sent.
            postJson.put("DateFrom", dateFromStr);
            postJson.put("DateTo", dateToStr);
        } else {
            // With no explicit dates and no order number, the window ends now and starts dayCount
            // days earlier. For example, with the default of 2, a run on day D queries from D-2 to
            // D. With an order number but no dates, both strings stay empty.
            if (null == params.get("ordernum")) {
                int dayCount = TripSyncConfigUtil.getIntValue(dayCountSign, 2);
                Calendar cal = Calendar.getInstance();
                Date dateTo = cal.getTime();
                cal.add(Calendar.DATE, -dayCount);
                Date dateFrom = cal.getTime();
                dateFromStr = TripCommonUtil.date2TimeStamp(dateFrom, "yyyy-MM-dd");
                dateToStr = TripCommonUtil.date2TimeStamp(dateTo, "yyyy-MM-dd");
            }
        }
        // 有单位id时带上申请人单位id
        Long applierCompanyId = null;
        // accountId is always null here, so the authentication block depends only on the optional
        // corpId.
        Long accountId = null;
        if (params.containsKey("corpId")) {
            // Long.parseLong throws NumberFormatException for a non-numeric corpId, and also when
            // the key is present but mapped to null.
            applierCompanyId = Long.parseLong(params.get("corpId"));
        }
        // Auth is added before the extension hook runs, so the hook sees it in postJson.
        postJson.put("Auth", CorpSync.getAuthentification(applierCompanyId, accountId));
        // These unconditional puts make DateFrom and DateTo always present in the request. They
        // are empty strings when an order number is given without dates.
        postJson.put("DateFrom", dateFromStr);
        postJson.put("DateTo", dateToStr);
        // map passes the business type to the extension hook, which also gets the url and
        // postJson. Because the hook runs before logging and posting, any change it makes to
        // postJson is both logged and sent.
        Map<String, Object> map = new HashMap<>(8);
        map.put("businessType", businessType);
        handleQueryParamsExt(url, postJson, map);
        tripSyncLogParam.setRequesturl(url);
        tripSyncLogParam.setRequestdata(postJson);
        // The raw response text is stored in the log before parsing, so even an unparseable or
        // failed answer is recorded.
        String result = HttpRetryServiceHelper.PostData(url, postJson.toJSONString());
        tripSyncLogParam.setResponsedata(result);
        // A null parse result skips the status check and falls through to the failure path below.
        JSONObject backJson = JSONObject.parseObject(result);
        if (backJson != null) {
            // A missing Status object is treated as an empty one. As a result, any body without
            // Status.Success equal to true counts as a failure.
            JSONObject statusJson = backJson.getJSONObject("Status");
            statusJson = statusJson == null ? new JSONObject() : statusJson;
            Boolean sucess = statusJson.getBoolean("Success");
            if (sucess != null && sucess) {
                return backJson;
            }
        }
        // Status "B" on the shared log marks the failed pull. The caller gets null, which convert
        // maps to an empty list.
        tripSyncLogParam.setStatus("B");
        return null;
    }

    /**
     * Turns a success body into order models. A null value, which comes from a failed query,
     * yields an empty list and leaves params untouched.
     */
    @Override
    protected Object convert(Object value) throws TripException {
        if (value == null) {
            return new ArrayList<AbstractOrderModel>();
        }
        JSONObject orderBillUpdateJson = (JSONObject) value;

        // Starts empty so that a body with no non-empty settlement array returns an empty list.
        List<? extends AbstractOrderModel> orderModels = new ArrayList<>();
        try {
            // Each array key belongs to one business type's response. Missing keys are replaced by
            // empty arrays, so the isEmpty checks below are enough.
            JSONArray planeSettlementArray = orderBillUpdateJson.getJSONArray("FlightOrderAccountSettlementList");
            planeSettlementArray = planeSettlementArray == null ? new JSONArray() : planeSettlementArray;
            JSONArray trainSettlementArray = orderBillUpdateJson.getJSONArray("LstTrainSettlement");
            trainSettlementArray = trainSettlementArray == null ? new JSONArray() : trainSettlementArray;
            JSONArray hotelSettlementArray = orderBillUpdateJson.getJSONArray("LstHtlSettlement");
            hotelSettlementArray = hotelSettlementArray == null ? new JSONArray() : hotelSettlementArray;
            JSONArray carSettlementArray = orderBillUpdateJson.getJSONArray("CarOrderAccountSettlementList");
            carSettlementArray = carSettlementArray == null ? new JSONArray() : carSettlementArray;


            // The checks run plane, train, hotel, car, and each non-empty array replaces the
            // previous result. Only the last non-empty array in that order determines the returned
            // list.
            if (planeSettlementArray != null && !planeSettlementArray.isEmpty()) {
                orderModels = planeOrderUpdateConvert(planeSettlementArray);
            }
            if (trainSettlementArray != null && !trainSettlementArray.isEmpty()) {
                orderModels = trainOrderUpdateConvert(trainSettlementArray);
            }
            if (hotelSettlementArray != null && !hotelSettlementArray.isEmpty()) {
                orderModels = hotelOrderUpdateConvert(hotelSettlementArray);
            }
            if (carSettlementArray != null && !carSettlementArray.isEmpty()) {
                orderModels = carOrderUpdateConvert(carSettlementArray);
            }

            // Collects the distinct non-empty order numbers of the final models. For plane, train
            // and hotel these are the suffixed numbers built by the converters, not the raw
            // supplier order ids.
            Set<String> orderNumSet = orderModels.stream().map(AbstractOrderModel::getOrderNum)
                .filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
            // params is inherited. The set is stored under "orderNums" only when it is non-empty,
            // so later steps see the key only if something was converted.
            if (params != null && CollectionUtils.isNotEmpty(orderNumSet)) {
                params.put("orderNums", orderNumSet);
            }

        } catch (Exception e) {
            // Any failure is logged with its cause and replaced by a localized KDBizException, so
            // callers never see the original exception type. This includes
            // CloneNotSupportedException from the hotel converter and date or number parse errors.
            logger.error("商旅集成,携程订单,补充数据失败:", e);
            throw new KDBizException(ResManager.loadKDString("携程订单数据更新失败。", "CTripOrderUpdateInvoke_0", "fi-er-business"));
        }

        return orderModels;
    }

    /**
     * Converts car settlement batches into one VehicleOrderModel per detail row whose ProductType
     * is 4 or 2, then merges rows with the same order id. The amounts depend on the settlement
     * type SelType and on the advance service fee switch.
     */
    private List<VehicleOrderModel> carOrderUpdateConvert(JSONArray carSettlementArray) {
        List<VehicleOrderModel> orderModels = new ArrayList<>(carSettlementArray.size());
        // 预付服务费开关
        int paymentServiceFee = TripSyncConfigUtil.getIntValue("Ctrip_advance_payment_sevicefee", 0, Arrays.asList(0,1));
        // paymentServiceFee, default 0 and limited to 0 or 1, is read once per call. Below, it
        // decides whether LoanServiceFee is taken out of the total or counted as a service fee.
        for (int i = 0; i < carSettlementArray.size(); i++) {
            JSONObject carSettlementObject =  carSettlementArray.getJSONObject(i);
            JSONArray carSettlementDetails = carSettlementObject.getJSONArray("CarSettlementDetailList");
            // A batch without a detail list contributes no rows.
            carSettlementDetails = carSettlementDetails == null ? new JSONArray() : carSettlementDetails;
            for (int j = 0; j < carSettlementDetails.size(); j++) {
                JSONObject carSettlementDetail = carSettlementDetails.getJSONObject(j);
                JSONObject settlementBaseInfo = carSettlementDetail.getJSONObject("SettlementBaseInfo");
                settlementBaseInfo = settlementBaseInfo == null ? new JSONObject() : settlementBaseInfo;
                // getIntValue yields 0 for a missing ProductType, so rows without it are skipped
                // as well.
                int ProductType1 = settlementBaseInfo.getIntValue("ProductType");
                if (ProductType1 != 4 && ProductType1 != 2) { // 只导入 ProductType 4 和 2
                    continue;
                }
                VehicleOrderModel vehicleOrderModel = new VehicleOrderModel();
                // Every model built in this class is flagged as a checking record.
                vehicleOrderModel.setChecking(Boolean.TRUE);
                JSONObject orderDetail = carSettlementDetail.getJSONObject("OrderDetail");
                // Missing sub-objects become empty JSONObjects, so the getOrDefault reads below
                // return their defaults instead of throwing.
                orderDetail = orderDetail == null ? new JSONObject() : orderDetail;
                JSONObject carOrderBaseInfo = orderDetail.getJSONObject("OrderBaseInfo");
                carOrderBaseInfo = carOrderBaseInfo == null ? new JSONObject() : carOrderBaseInfo;
                JSONObject carOrderCorpInfo = orderDetail.getJSONObject("CorpInfo");
                carOrderCorpInfo = carOrderCorpInfo == null ? new JSONObject() : carOrderCorpInfo;
                JSONObject carOrderQuickProductInfo = orderDetail.getJSONObject("QuickProductInfo");
                carOrderQuickProductInfo = carOrderQuickProductInfo == null ? new JSONObject() : carOrderQuickProductInfo;
                JSONObject chProductInfo = orderDetail.getJSONObject("CHProductInfo");
                chProductInfo = chProductInfo == null ? new JSONObject() : chProductInfo;

                vehicleOrderModel.setServer(Supplier.XIECHENG.name());
                vehicleOrderModel.setOaBillNum(carOrderBaseInfo.getOrDefault("CorpTravelEndorsementId", "").toString());
                vehicleOrderModel.setOperationType(AbstractOrderModel.OperationType.C);
                vehicleOrderModel.setOrderStatus(ConvertUtil.getEnum(carOrderBaseInfo.getOrDefault("OrderStatus", "").toString(), VehicleOrderModel.OrderStatus.class));
                // The settlement's CreateTime becomes the happened date, while the order's own
                // OrderDate becomes the order date. Both are parsed without milliseconds.
                String createTimeStr = settlementBaseInfo.getOrDefault("CreateTime", "").toString();
                Date createTime = TripCommonUtil.strToDate(createTimeStr, "yyyy-MM-dd HH:mm:ss");
                String orderDateStr = carOrderBaseInfo.getOrDefault("OrderDate", "").toString();
                Date orderDate = TripCommonUtil.strToDate(orderDateStr, "yyyy-MM-dd HH:mm:ss");
                // This later assignment wins over the CorpTravelEndorsementId set above, so
                // JouneryId from CorpInfo is the OA bill number that remains.
                vehicleOrderModel.setOaBillNum(carOrderCorpInfo.getOrDefault("JouneryId", "").toString());
                vehicleOrderModel.setHappendDate(createTime);
                vehicleOrderModel.setOrderDate(orderDate);
                vehicleOrderModel.setOrderNatrue(AbstractOrderModel.OrderNatrue.A);
                vehicleOrderModel.setOrderSort(AbstractOrderModel.OrderSort.A);
                // Order number and parent order number are both the raw OrderID. Rows that share
                // it are merged later by handleRepeatVehicleTicketNo.
                vehicleOrderModel.setOrderNum(carOrderBaseInfo.getOrDefault("OrderID", "").toString());
                vehicleOrderModel.setParentOrderNum(carOrderBaseInfo.getOrDefault("OrderID", "").toString());
                vehicleOrderModel.setOrderType(AbstractOrderModel.OrderType.O);
                vehicleOrderModel.setProductType(AbstractOrderModel.ProductType.A);
                vehicleOrderModel.setSourceBookedId(carOrderBaseInfo.getOrDefault("PreEmployeeID", "").toString());
                vehicleOrderModel.setBookedname(carOrderBaseInfo.getOrDefault("UserName", "").toString());
                // QuickProductInfo and CHProductInfo each fill the route, time, vendor and vehicle
                // fields. When both are present, the CHProductInfo block runs second and its
                // values win.
                if (!carOrderQuickProductInfo.isEmpty()) {
                    vehicleOrderModel.setCityName(carOrderQuickProductInfo.getOrDefault("DepartureCityName", "").toString());
                    vehicleOrderModel.setDepartAddress(carOrderQuickProductInfo.getOrDefault("DepartureAddressDetail", "").toString());
                    vehicleOrderModel.setArriveAddress(carOrderQuickProductInfo.getOrDefault("ArrivalAddressDetail", "").toString());
                    String useTimeStr = carOrderQuickProductInfo.getOrDefault("UseTime", "").toString();
                    vehicleOrderModel.setDistance(carOrderQuickProductInfo.getOrDefault("NormalDistance", "").toString());
                    // A missing VehicleId defaults to "1", which then goes through
                    // ConvertUtil.getEnum like any other unlisted id. Only "17" and "1900" map
                    // directly.
                    String vehicleId = carOrderQuickProductInfo.getOrDefault("VehicleId","1").toString();
                    if ("17".equals(vehicleId)) {
                        vehicleOrderModel.setVehicleType(VehicleOrderModel.VehicleType.A);
                    } else if ("1900".equals(vehicleId)) {
                        vehicleOrderModel.setVehicleType(VehicleOrderModel.VehicleType.C);
                    } else {
                        vehicleOrderModel.setVehicleType(ConvertUtil.getEnum(vehicleId, VehicleOrderModel.VehicleType.class));
                    }
                    Date useTime = TripCommonUtil.strToDate(useTimeStr, "yyyy-MM-dd HH:mm:ss.SSS");
                    vehicleOrderModel.setUseTime(useTime);
                    vehicleOrderModel.setVendorName(carOrderQuickProductInfo.getOrDefault("VendorName","").toString());
                }
                if (!chProductInfo.isEmpty()) {
                    vehicleOrderModel.setCityName(chProductInfo.getOrDefault("DepartureCityName", "").toString());
                    vehicleOrderModel.setDepartAddress(chProductInfo.getOrDefault("StartAddressDetail", "").toString());
                    vehicleOrderModel.setArriveAddress(chProductInfo.getOrDefault("EndAddressDetail", "").toString());
                    String useTimeStr = chProductInfo.getOrDefault("UseDate", "").toString();
                    // This block has no distance to read, so the distance is fixed to "0". It also
                    // records the numeric ProductType as text, which the QuickProductInfo block
                    // never sets.
                    vehicleOrderModel.setDistance("0");
                    String vehicleId = chProductInfo.getOrDefault("VehicleGroupId","1").toString();
                    if ("17".equals(vehicleId)) {
                        vehicleOrderModel.setVehicleType(VehicleOrderModel.VehicleType.A);
                    } else if ("1900".equals(vehicleId)) {
                        vehicleOrderModel.setVehicleType(VehicleOrderModel.VehicleType.C);
                    } else {
                        vehicleOrderModel.setVehicleType(ConvertUtil.getEnum(vehicleId, VehicleOrderModel.VehicleType.class));
                    }
                    Date useTime = TripCommonUtil.strToDate(useTimeStr, "yyyy-MM-dd HH:mm:ss.SSS");
                    vehicleOrderModel.setUseTime(useTime);
                    vehicleOrderModel.setVehicleProductType(ProductType1 + "");
                    vehicleOrderModel.setVendorName(chProductInfo.getOrDefault("VendorName","").toString());
                }
                // Falls back to VehicleType A when neither info block was present or when getEnum
                // found no match.
                if (vehicleOrderModel.getVehicleType() == null) {
                    vehicleOrderModel.setVehicleType(VehicleOrderModel.VehicleType.A);
                }

                // 预付服务费金额
                BigDecimal loanServiceFee = TripDataDealUtils.getValue(settlementBaseInfo,"LoanServiceFee", BigDecimal.ZERO, BigDecimal::new);
                // 服务费金额(根据开关)
                BigDecimal serviceLoanServiceFee = loanServiceFee;

                // Product type is A for SelType "M" and B otherwise. The "N" branch below sets B
                // again. For any other SelType, total, service, deal and personal amounts are left
                // unset.
                vehicleOrderModel.setProductType(setCarProductType(settlementBaseInfo.getOrDefault("SelType", "").toString()));
                // RealAmountHasPost, zero when missing, is used only in the "M" branch.
                BigDecimal amount = TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("RealAmountHasPost"));
                if ("M".equals(settlementBaseInfo.getOrDefault("SelType", "").toString())) {
                    // In the "M" branch with switch 0, the advance fee is subtracted from the
                    // total and kept out of the service fee. With switch 1, it stays in the total
                    // and is added to the service fee. Example: RealAmountHasPost 100 and
                    // LoanServiceFee 5 give a total of 95.00 with switch 0, or a total of 100.00
                    // and a service fee 5 higher with switch 1.
                    if (0 == paymentServiceFee) {
                        loanServiceFee = loanServiceFee.negate();
                        serviceLoanServiceFee = BigDecimal.ZERO;
                    } else {
                        loanServiceFee = BigDecimal.ZERO;
                    }
                    vehicleOrderModel.setTotalAmount(amount.add(loanServiceFee).setScale(2, BigDecimal.ROUND_HALF_UP));
                    vehicleOrderModel.setServiceFee(
                            TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("ServerFee"))
                                    .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("PostServiceFee")))
                                    .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("ExpressFee")))
                                    .add(serviceLoanServiceFee)
                    );
                    // The deal amount sums the base amount with the value-added, tax, penalty,
                    // server, express and post-service fees, rounded half up to two decimals. The
                    // advance fee never enters it.
                    vehicleOrderModel.setDealAmount(
                            TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("Amount"))
                                    .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("CarValueAddFee")))
                                    .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("CarAddTaxAmount")))
                                    .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("PenaltyFee")))
                                    .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("ServerFee")))
                                    .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("ExpressFee")))
                                    .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("PostServiceFee")))
                                    .setScale(2, BigDecimal.ROUND_HALF_UP)

                    );
                    // For "M", the personal fee is the supplier's PersonAmount rounded to two
                    // decimals.
                    BigDecimal personAmount = TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("PersonAmount"));
                    vehicleOrderModel.setPersonalFee(personAmount.setScale(2,BigDecimal.ROUND_HALF_UP));
                } else if ("N".equals(settlementBaseInfo.getOrDefault("SelType", "").toString())) {
                    // In the "N" branch with switch 0, the advance fee is dropped entirely. With
                    // switch 1, it is added to both the total and the service fee. Example with
                    // switch 1: PostServiceFee 3, CarAddTaxAmount 2, LoanServiceFee 1 and
                    // RealAmountHasPost 50 give a total of 6.00, a personal fee of 44.00, a
                    // service fee of 4.00 and a deal amount of 3.00.
                    if (0 == paymentServiceFee) {
                        loanServiceFee = BigDecimal.ZERO;
                        serviceLoanServiceFee = BigDecimal.ZERO;
                    }
                    // In this branch personAmount holds PostServiceFee, not a personal amount.
                    BigDecimal personAmount = TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("PostServiceFee"));
                    BigDecimal CarAddTaxAmount = TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("CarAddTaxAmount"));
                    BigDecimal totalAmount = personAmount.add(CarAddTaxAmount).add(loanServiceFee);
                    vehicleOrderModel.setTotalAmount(totalAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
                    BigDecimal realAmountHasPost = TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("RealAmountHasPost"));
                    // The personal fee is what remains of RealAmountHasPost after the total. It is
                    // negative when RealAmountHasPost is smaller than the total.
                    vehicleOrderModel.setPersonalFee(realAmountHasPost.subtract(totalAmount).setScale(2, BigDecimal.ROUND_HALF_UP));
                    vehicleOrderModel.setServiceFee(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("PostServiceFee")).add(serviceLoanServiceFee).setScale(2, BigDecimal.ROUND_HALF_UP));
                    vehicleOrderModel.setDealAmount(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("PostServiceFee")).setScale(2, BigDecimal.ROUND_HALF_UP));
                    vehicleOrderModel.setProductType(AbstractOrderModel.ProductType.B);
                }
                // The service fee pay type is fixed to "1" for every car row, as in the other
                // converters.
                vehicleOrderModel.setServiceFeePaytype("1");
                vehicleOrderModel.setPasseger(carOrderBaseInfo.getOrDefault("PreEmployeeID", "").toString());
                vehicleOrderModel.setPassegername(carOrderBaseInfo.getOrDefault("UserName", "").toString());
                vehicleOrderModel.setPaymentStatus(ConvertUtil.getEnum(carOrderBaseInfo.getOrDefault("PaymentStatus", "").toString(), VehicleOrderModel.PaymentStatus.class));
                // 携程支持扩展
                handleCarOrderExtCovert(vehicleOrderModel, carSettlementDetail);
                orderModels.add(vehicleOrderModel);
            }

        }
        // 同一订单号多行的数据去重合并
        orderModels = handleRepeatVehicleTicketNo(orderModels);

        // Returns one model per order id, with total, deal amount and service fee summed over that
        // id's rows.
        return orderModels;
    }

    /**
     * Maps the car SelType: "M" gives product type A, and anything else, including an empty
     * string, gives B.
     */
    private static AbstractOrderModel.ProductType setCarProductType(String productType) {
        if("M".equals(productType)){
            return AbstractOrderModel.ProductType.A;
        }
        return AbstractOrderModel.ProductType.B;
    }

    /**
     * Converts hotel settlement details into per-traveler models built by cloning a template, then
     * merges equal order numbers. The Split_hotel_settlement setting (default TRUE) chooses the
     * mode. Split mode gives every traveler a model with the amounts divided between them.
     * Non-split mode keeps only the traveler whose name matches the settlement's ClientName, with
     * full amounts. A detail with DetailType "R" adds only "-T1" refund models.
     * CloneNotSupportedException from clone is passed to the caller.
     */
    private List<HotelOrderModel> hotelOrderUpdateConvert(JSONArray hotelSettlementArray) throws CloneNotSupportedException {
        List<HotelOrderModel> orderModels = new ArrayList<>(hotelSettlementArray.size());
        // 预付服务费开关
        int paymentServiceFee = TripSyncConfigUtil.getIntValue("Ctrip_advance_payment_sevicefee", 0, Arrays.asList(0,1));
        // The advance fee switch read just above is fixed for the whole call and is applied to
        // every detail.
        for (int i = 0; i < hotelSettlementArray.size(); i++) {
            JSONObject hotelSettlementObjects = hotelSettlementArray.getJSONObject(i);
            JSONArray hotelSettlementDetails = hotelSettlementObjects.getJSONArray("LstHotelSettlementDetail");
            hotelSettlementDetails = hotelSettlementDetails == null ? new JSONArray() : hotelSettlementDetails;
            // Read through ActionLocalCache with a loader that reads the configuration and
            // defaults to TRUE. The same key serves every batch in the loop.
            boolean paramValue = (boolean) ActionLocalCache.get().get("Split_hotel_settlement","Split_hotel_settlement",()->TripSyncConfigUtil.getBoolean("Split_hotel_settlement", Boolean.TRUE));
            // 拉取时是否按照人平均分摊
            if (!paramValue) {
                // In non-split mode, the details array is first passed to
                // CTripHotelUtil.handleHotelJson, before any of its rows are read.
                CTripHotelUtil.handleHotelJson(hotelSettlementDetails);
            }
            for (int j = 0; j < hotelSettlementDetails.size(); j++) {
                // orderModel is a template: only clones of it are added, one per traveler and one
                // per refund.
                HotelOrderModel orderModel = new HotelOrderModel();
                orderModel.setChecking(Boolean.TRUE);
                JSONObject hotelSettlementDetail = hotelSettlementDetails.getJSONObject(j);
                JSONObject settlementDetailObject = hotelSettlementDetail.getJSONObject("SettlementDetail");
                settlementDetailObject = settlementDetailObject == null ? new JSONObject() : settlementDetailObject;
                JSONObject orderDetailObject = hotelSettlementDetail.getJSONObject("OrderDetail");
                orderDetailObject = orderDetailObject == null ? new JSONObject() : orderDetailObject;
                JSONObject hotelDetailObject = hotelSettlementDetail.getJSONObject("HotelDetail");
                hotelDetailObject = hotelDetailObject == null ? new JSONObject() : hotelDetailObject;
                // The OrderID is used as the order number; it is set again below with the same
                // value.
                orderModel.setOrderNum(settlementDetailObject.getOrDefault("OrderID", "").toString());
                orderModel.setServer(Supplier.XIECHENG.name());
                // Missing amounts become zero through getDefaultBigDecimal, so the arithmetic
                // below never meets null.
                BigDecimal amount = TripClassUtil.getDefaultBigDecimal(settlementDetailObject.getBigDecimal("Amount"));
                BigDecimal servicefee = TripClassUtil.getDefaultBigDecimal(settlementDetailObject.getBigDecimal("Servicefee"));
                BigDecimal extraCharge = TripClassUtil.getDefaultBigDecimal(settlementDetailObject.getBigDecimal("ExtraCharge"));
                BigDecimal frontendServiceFee = TripClassUtil.getDefaultBigDecimal(settlementDetailObject.getBigDecimal("FrontendServiceFee"));
                BigDecimal expressFee = TripClassUtil.getDefaultBigDecimal(settlementDetailObject.getBigDecimal("ExpressFee"));
                BigDecimal settlementPersonAmt = TripClassUtil.getDefaultBigDecimal(orderDetailObject.getBigDecimal("SettlementPersonAmt"));
                // Room amount = Amount - FrontendServiceFee - ExpressFee + SettlementPersonAmt.
                // For example, 500 - 20 - 10 + 30 gives 500.00.
                orderModel.setRoomAmount(amount.subtract(frontendServiceFee).subtract(expressFee).add(settlementPersonAmt).setScale(2, BigDecimal.ROUND_HALF_UP));

                // 预付服务费
                BigDecimal loanServiceFee = BigDecimal.ZERO;
                // The advance fee is counted only when the switch is 1. With 0 it stays zero and
                // changes neither fee.
                if (1 == paymentServiceFee) {
                    loanServiceFee = TripDataDealUtils.getValue(settlementDetailObject,"LoanServiceFee", BigDecimal.ZERO, BigDecimal::new);
                }
                // For PayType "Y", service fee = FrontendServiceFee + Servicefee + advance fee,
                // and total = Amount + Servicefee + ExtraCharge + advance fee. For example, Amount
                // 500, Servicefee 15, ExtraCharge 5, FrontendServiceFee 20 and no advance fee give
                // a service fee of 35.00 and a total of 520.00.
                if (null != settlementDetailObject && "Y".equals(settlementDetailObject.getOrDefault("PayType", "").toString())) {
                    orderModel.setServiceFee(frontendServiceFee.add(servicefee).add(loanServiceFee).setScale(2, BigDecimal.ROUND_HALF_UP));
                    orderModel.setTotalAmount(amount.add(servicefee).add(extraCharge).add(loanServiceFee).setScale(2, BigDecimal.ROUND_HALF_UP));
                } else if (null != settlementDetailObject && "X".equals(settlementDetailObject.getOrDefault("PayType", "").toString())) {
                    orderModel.setServiceFee(frontendServiceFee.add(servicefee).add(loanServiceFee).setScale(2, RoundingMode.HALF_UP));
                    orderModel.setTotalAmount(servicefee.add(extraCharge).add(loanServiceFee).setScale(2, RoundingMode.HALF_UP));
                } else {
                    orderModel.setServiceFee(servicefee.setScale(2, BigDecimal.ROUND_HALF_UP));
                    orderModel.setTotalAmount(servicefee.setScale(2, BigDecimal.ROUND_HALF_UP));
                }
                // The personal fee is SettlementPersonAmt, not rounded, and the unbook fee is
                // always zero.
                orderModel.setPersonalFee(settlementPersonAmt);
                orderModel.setUnbookFee(BigDecimal.ZERO);
                // Product type is A for PayType "Y" and B for everything else, including "X".
                orderModel.setProductType(setProductType(settlementDetailObject.getOrDefault("PayType", "").toString()));
                orderModel.setServer(Supplier.XIECHENG.name());
                orderModel.setParentOrderNum(settlementDetailObject.getOrDefault("OrderID", "").toString());
                // HotelRelatedJourneyNo becomes the OA bill number. In non-split mode, a
                // traveler's ClientPreApprovalNo can later replace it.
                String journeyID = orderDetailObject.getOrDefault("HotelRelatedJourneyNo", "").toString();
                orderModel.setOaBillNum(journeyID);
                orderModel.setServer(Supplier.XIECHENG.name());
                TripCommonUtil.strToDate(settlementDetailObject.getOrDefault("Createtime", "").toString(), "yyyy-MM-dd HH:mm:ss.SSS");
                // OrderDate is used as both the order date and the happened date.
                Date orderDate = TripCommonUtil.strToDate(orderDetailObject.getOrDefault("OrderDate", "").toString(), "yyyy-MM-dd HH:mm:ss.SSS");
                orderModel.setOrderDate(orderDate);
                orderModel.setHappendDate(orderDate);
                orderModel.setOrderNatrue(AbstractOrderModel.OrderNatrue.A);
                orderModel.setOrderType(AbstractOrderModel.OrderType.O);
                orderModel.setOrderNum(settlementDetailObject.getOrDefault("OrderID", "").toString());
                // A missing OrderStatus defaults to "Dealed", which setOrderStatus maps to G.
                String orderStatus = orderDetailObject.getOrDefault("OrderStatus","Dealed").toString();
                orderModel.setOrderStatus(setOrderStatus(orderStatus));
                orderModel.setSourceBookedId(orderDetailObject.getOrDefault("EmployeeID", "").toString());
                orderModel.setBookedName(orderDetailObject.getOrDefault("EmployeeName", "").toString());
                orderModel.setHotelName(hotelDetailObject.getOrDefault("HotelName", "").toString());
                // Only an explicit IsDomestic of true gives order sort A and operation type A.
                // False or missing gives B and E.
                if (null != hotelDetailObject.getBoolean("IsDomestic") && hotelDetailObject.getBoolean("IsDomestic")) {
                    orderModel.setOrderSort(AbstractOrderModel.OrderSort.A);
                    orderModel.setOperationType(AbstractOrderModel.OperationType.A);
                } else {
                    orderModel.setOrderSort(AbstractOrderModel.OrderSort.B);
                    orderModel.setOperationType(AbstractOrderModel.OperationType.E);
                }

                orderModel.setCheckinDate(TripCommonUtil.strToDate(orderDetailObject.getOrDefault("StartTime", "").toString(), "yyyy-MM-dd HH:mm:ss.SSS"));
                orderModel.setCheckoutDate(TripCommonUtil.strToDate(orderDetailObject.getOrDefault("EndTime", "").toString(), "yyyy-MM-dd HH:mm:ss.SSS"));
                orderModel.setRoomStyleName(orderDetailObject.getOrDefault("RoomName", "").toString());
                // getIntValue turns a missing RoomQuantity into 0.
                orderModel.setRoomCount(orderDetailObject.getIntValue("RoomQuantity"));
                orderModel.setCityName(hotelDetailObject.getOrDefault("CityName", "").toString());
                // Without a ClientDetailList the traveler loop never runs, so the detail adds no
                // model at all.
                JSONArray travelers = orderDetailObject.getJSONArray("ClientDetailList");
                travelers = travelers == null ? new JSONArray() : travelers;
                // The settlement row's ClientName is the key that selects the single traveler in
                // non-split mode.
                String clientName = settlementDetailObject.getOrDefault("ClientName", "").toString();
                orderModel.setPriceBillingType(CTripHotelUtil.dealInvoiceType(orderDetailObject));
                orderModel.setServiceFeePaytype("1");
                // The number of travelers is both the split divisor and the condition for adding a
                // "-n" suffix to the order number.
                int size = travelers.size();
                for (int z = 0; z < size; z++) {
                    // breakFlag stops the traveler loop after the matched traveler. orginBreak
                    // records that this traveler already produced a refund model, so its plain
                    // model is not added as well.
                    boolean breakFlag = false;
                    boolean orginBreak = false;
                    // Each traveler works on its own clone of the template, so the suffix and
                    // amounts set here do not carry over to the next traveler.
                    HotelOrderModel hotelTravelersOrderModel = orderModel.clone();
                    JSONObject traveler = travelers.getJSONObject(z);
                    hotelTravelersOrderModel.setSourceTravelerId(traveler.getOrDefault("EmployeeID", "").toString());
                    String tmpClientName = traveler.getOrDefault("ClientName", "").toString();
                    hotelTravelersOrderModel.setTravelerName(tmpClientName);
                    if (paramValue) {
                        // Amounts are split only when there are several travelers. A single
                        // traveler keeps the template's order number and full amounts.
                        if (size > 1) {
                            // 订单号 加-{}
                            hotelTravelersOrderModel.setOrderNum(hotelTravelersOrderModel.getOrderNum() + "-"+(z+1));
                            // Rounding mode 1 is BigDecimal.ROUND_DOWN, so each share is truncated
                            // to two decimals. The first traveler takes the remainder so that the
                            // shares add back up to the original. Example: a total of 100.00 over
                            // 3 travelers gives 33.33 to the others and 100.00 - 33.33 × 2 = 33.34
                            // to the first.
                            BigDecimal amount_down = orderModel.getTotalAmount().divide(new BigDecimal(size), 2, 1);
                            BigDecimal service_down = orderModel.getServiceFee().divide(new BigDecimal(size), 2, 1);
                            BigDecimal room_down = orderModel.getRoomAmount().divide(new BigDecimal(size), 2, 1);
                            BigDecimal personal_down = orderModel.getPersonalFee().divide(new BigDecimal(size), 2, 1);
                            if (z == 0) {
                                // 如果是第一位，额外补上尾差
                                BigDecimal amount_rest = orderModel.getTotalAmount().subtract(amount_down.multiply(new BigDecimal(size-1)));
                                BigDecimal service_rest = orderModel.getServiceFee().subtract(service_down.multiply(new BigDecimal(size-1)));
                                BigDecimal room_rest = orderModel.getRoomAmount().subtract(room_down.multiply(new BigDecimal(size-1)));
                                BigDecimal personal_rest = orderModel.getPersonalFee().subtract(personal_down.multiply(new BigDecimal(size-1)));
                                hotelTravelersOrderModel.setTotalAmount(amount_rest);
                                hotelTravelersOrderModel.setServiceFee(service_rest);
                                hotelTravelersOrderModel.setRoomAmount(room_rest);
                                hotelTravelersOrderModel.setPersonalFee(personal_rest);
                            }else {
                                hotelTravelersOrderModel.setTotalAmount(amount_down);
                                hotelTravelersOrderModel.setServiceFee(service_down);
                                hotelTravelersOrderModel.setRoomAmount(room_down);
                                hotelTravelersOrderModel.setPersonalFee(personal_down);
                            }
                        }
                    } else {
                        // In non-split mode, only the traveler whose ClientName equals the
                        // settlement's ClientName gets a model. The loop keeps searching until a
                        // match is found, and if none matches, the detail adds nothing.
                        if(tmpClientName.equals(clientName)) {
                            breakFlag = true;
                            // The suffix uses the matched traveler's 1-based position, so the
                            // second of three travelers gets "-2", the same number split mode
                            // would give that traveler.
                            if (size > 1) {
                                // 订单号 加-{}
                                hotelTravelersOrderModel.setOrderNum(hotelTravelersOrderModel.getOrderNum() + "-"+(z+1));
                            }
                            BigDecimal amount_down = orderModel.getTotalAmount();
                            BigDecimal service_down = orderModel.getServiceFee();
                            BigDecimal room_down = orderModel.getRoomAmount();
                            BigDecimal personal_down = orderModel.getPersonalFee();
                            hotelTravelersOrderModel.setTotalAmount(amount_down);
                            hotelTravelersOrderModel.setServiceFee(service_down);
                            hotelTravelersOrderModel.setRoomAmount(room_down);
                            hotelTravelersOrderModel.setPersonalFee(personal_down);
                            // A non-blank ClientPreApprovalNo on the traveler replaces the journey
                            // number as the OA bill number.
                            if (StringUtils.isNotBlank(traveler.getString("ClientPreApprovalNo"))) {
                                hotelTravelersOrderModel.setOaBillNum(traveler.getString("ClientPreApprovalNo"));
                            }
                            // In non-split mode, a refund detail adds only a "-T1" clone with
                            // order type T. Its check-in date becomes the traveler's DepartureTime
                            // when present, parsed as yyyy-MM-dd.
                            if ("R".equals(settlementDetailObject.getOrDefault("DetailType", "").toString())) {
                                orginBreak = true;
                                // 增加退单,退单订单号加 -T1
                                HotelOrderModel hotelRefundOrderModel = hotelTravelersOrderModel.clone();
                                hotelRefundOrderModel.setOrderNum(hotelRefundOrderModel.getOrderNum() + "-T1");
                                hotelRefundOrderModel.setOrderStatus(setOrderStatus(orderStatus));
                                hotelRefundOrderModel.setOrderType(AbstractOrderModel.OrderType.T);
                                Object actualDepartureTime = traveler.get("DepartureTime");
                                // The cast assumes DepartureTime is a String; any other JSON type
                                // throws ClassCastException.
                                if (null != actualDepartureTime && !((String)actualDepartureTime).isEmpty()) {
                                    hotelRefundOrderModel.setCheckinDate(TripCommonUtil.strToDate((String)actualDepartureTime, "yyyy-MM-dd"));
                                }
                                // 携程支持扩展
                                handleHotelOrderExtCovert(hotelRefundOrderModel, hotelSettlementDetail);
                                orderModels.add(hotelRefundOrderModel);
                            }
                        }
                    }
                    // In split mode, a refund detail replaces each traveler's normal model with a
                    // "-T1" refund clone, so "123-2" becomes "123-2-T1". The clone carries that
                    // traveler's divided amounts.
                    if ("R".equals(settlementDetailObject.getOrDefault("DetailType", "").toString()) && paramValue) {
                        // 增加退单,退单订单号加 -T1
                        HotelOrderModel hotelRefundOrderModel = hotelTravelersOrderModel.clone();
                        hotelRefundOrderModel.setOrderNum(hotelRefundOrderModel.getOrderNum() + "-T1");
                        hotelRefundOrderModel.setOrderStatus(setOrderStatus(orderStatus));
                        hotelRefundOrderModel.setOrderType(AbstractOrderModel.OrderType.T);
                        Object actualDepartureTime = traveler.get("DepartureTime");
                        if (null != actualDepartureTime && !((String)actualDepartureTime).isEmpty()) {
                            hotelRefundOrderModel.setCheckinDate(TripCommonUtil.strToDate((String)actualDepartureTime, "yyyy-MM-dd"));
                        }
                        // 携程支持扩展
                        handleHotelOrderExtCovert(hotelRefundOrderModel, hotelSettlementDetail);
                        orderModels.add(hotelRefundOrderModel);
                    } else {
                        // In non-split mode, the matched traveler's normal model is added only
                        // when no refund model was made for it.
                        if (!paramValue && breakFlag && !orginBreak) {
                            // 携程支持扩展
                            handleHotelOrderExtCovert(hotelTravelersOrderModel, hotelSettlementDetail);
                            orderModels.add(hotelTravelersOrderModel);
                        }
                        // Split mode adds every traveler's model, with divided amounts when there
                        // are several travelers.
                        if (paramValue) {
                            // 携程支持扩展
                            handleHotelOrderExtCovert(hotelTravelersOrderModel, hotelSettlementDetail);
                            orderModels.add(hotelTravelersOrderModel);
                        }
                    }
                    // In non-split mode only the first matching traveler counts; later travelers
                    // with the same name are never reached.
                    if (breakFlag) {
                        break;
                    }
                }
            }
        }
        // Models that end up with the same order number, from different details, are folded into
        // one by handleRepeatHotelTicketNo.
        orderModels = handleRepeatHotelTicketNo(orderModels);
        return orderModels;
    }

    /**
     * Maps hotel status text: the waiting and submitted states give C, Cancelled gives I,
     * Confirmed and Paid give E, and Dealed or any unknown value gives G.
     */
    private static HotelOrderModel.OrderStatus setOrderStatus(String orderStatus) {
        switch (orderStatus) {
            case "Wait":
            case "Submitted":
            case "UnSubmit":
                return HotelOrderModel.OrderStatus.C;
            case "Dealed":
                return HotelOrderModel.OrderStatus.G;
            case "Cancelled":
                return HotelOrderModel.OrderStatus.I;
            case "Confirmed":
            case "Paid":
                return HotelOrderModel.OrderStatus.E;
            default:
                return HotelOrderModel.OrderStatus.G;
        }
    }

    /**
     * Maps the hotel PayType: "Y" gives product type A, and everything else gives B.
     */
    private static AbstractOrderModel.ProductType setProductType(String productType) {
        if("Y".equals(productType)){
            return AbstractOrderModel.ProductType.A;
        }
        return AbstractOrderModel.ProductType.B;
    }

    /**
     * Converts flight settlement rows into PlaneOrderModels. Each row's order number is built from
     * order id, passenger and arrival city plus a type suffix. The shared updateConvert fills the
     * base fields, and this method then overwrites the type, price and fee fields. Coupons go
     * either to the service fee or to the other amount, and rows with the same final order number
     * are summed.
     */
    private List<PlaneOrderModel> planeOrderUpdateConvert(JSONArray planesettlementArray) {
        // 是否扣减优惠券控制参数
        int coupons_tax_deduction = TripSyncConfigUtil.getIntValue("coupons_tax_deduction",0, Arrays.asList(0,1));
        // 预付服务费开关
        int paymentServiceFee = TripSyncConfigUtil.getIntValue("Ctrip_advance_payment_sevicefee", 0, Arrays.asList(0,1));
        // Both switches, coupons_tax_deduction and paymentServiceFee, are read once per call, each
        // with default 0 and limited to 0 or 1.
        List<PlaneOrderModel> orderModels = new ArrayList<>(planesettlementArray.size());
        for (int i = 0; i < planesettlementArray.size(); i++) {
            JSONObject planeSettlementObjects = planesettlementArray.getJSONObject(i);
            JSONArray planeSettlementDetail = planeSettlementObjects.getJSONArray("OrderSettlementList");
            planeSettlementDetail = planeSettlementDetail == null ? new JSONArray() : planeSettlementDetail;
            for (int j = 0; j < planeSettlementDetail.size(); j++) {
                PlaneOrderModel planeOrderModel = new PlaneOrderModel();
                planeOrderModel.setChecking(Boolean.TRUE);
                // Despite its name, OrderSettlementList here is one settlement row, not a list.
                JSONObject OrderSettlementList = planeSettlementDetail.getJSONObject(j);
                JSONObject flightOrderSettlementBaseInfo = OrderSettlementList.getJSONObject("OrderSettlementBaseInfo");
                flightOrderSettlementBaseInfo = flightOrderSettlementBaseInfo == null ? new JSONObject() : flightOrderSettlementBaseInfo;
                JSONObject flightOrderPassenger = OrderSettlementList.getJSONObject("OrderPassengerInfo");
                flightOrderPassenger = flightOrderPassenger == null ? new JSONObject() : flightOrderPassenger;
                JSONObject orderFlightInfo = OrderSettlementList.getJSONObject("OrderFlightInfo");
                orderFlightInfo = orderFlightInfo == null ? new JSONObject() : orderFlightInfo;
                String orderID = flightOrderSettlementBaseInfo.getOrDefault("OrderID", "").toString();
                String toCityName = orderFlightInfo.getOrDefault("ACityName", "").toString();
                String passengerName = flightOrderPassenger.getOrDefault("PassengerName", "").toString();
                String orderDetailType = flightOrderSettlementBaseInfo.getOrDefault("OrderDetailType", "").toString();
                // The trailing "-O" is replaced by handelOrderNum once the order type is known, so
                // the final number ends with that type's key.
                String orderNum = CorpSync.splicOrderNumNotype(orderID, passengerName, toCityName) + "-O";
                // updateConvert runs first, so any type, status, price or fee fields it sets are
                // overwritten by the assignments below.
                CTripPlaneOrderConvert.updateConvert(planeOrderModel, OrderSettlementList);

                planeOrderModel.setOrderType(AbstractOrderModel.OrderType.O);
                // The detail type labels for change, refund, cancellation and adjustment switch
                // the order type to G, T, Q or Z. Change and refund also fix the status to C and
                // E. Issued tickets and unknown labels keep O.
                switch (orderDetailType) {
                    case "改签":
                        planeOrderModel.setOrderType(AbstractOrderModel.OrderType.G);
                        planeOrderModel.setOrderStatus(PlaneOrderModel.OrderStatus.C);
                        break;
                    case "退票":
                        planeOrderModel.setOrderType(AbstractOrderModel.OrderType.T);
                        planeOrderModel.setOrderStatus(PlaneOrderModel.OrderStatus.E);
                        planeOrderModel.setOrderType(AbstractOrderModel.OrderType.T);
                        break;
                    case "取消":
                        planeOrderModel.setOrderType(AbstractOrderModel.OrderType.Q);
                        break;
                    case "调整":
                        planeOrderModel.setOrderType(AbstractOrderModel.OrderType.Z);
                        break;
				case "出票":
                    planeOrderModel.setOrderType(AbstractOrderModel.OrderType.O);
                    break;
				default:
                    planeOrderModel.setOrderType(AbstractOrderModel.OrderType.O);
                    break;
                }
                // With order type T, for example, "X-O" becomes "X-" followed by T's key.
                // Different types of the same ticket therefore stay separate during merging.
                orderNum = handelOrderNum(orderNum, planeOrderModel.getOrderType().getKey());
                planeOrderModel.setOrderNum(orderNum);
                planeOrderModel.setStandPrice(TripClassUtil.getDefaultBigDecimal(orderFlightInfo.getBigDecimal("StandardPrice")));
                // PriceRate is scaled by 100, so 0.85 becomes a discount of 85.
                planeOrderModel.setDiscount(TripClassUtil.getDefaultBigDecimal(orderFlightInfo.getBigDecimal("PriceRate")).multiply(new BigDecimal(100)));
                // The ticket price adds PriceDifferential to Price, and Tax fills both the airport
                // price and the tax field.
                planeOrderModel.setTicketPrice(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("Price"))
                        .add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PriceDifferential"))));
                planeOrderModel.setAirportPrice(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("Tax")));
                planeOrderModel.setTax(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("Tax")));
                planeOrderModel.setFuelPrice(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("OilFee")));
                planeOrderModel.setRefundAmount(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("Refund")));
                planeOrderModel.setAssuranceAmount(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("InsuranceFee")));
                planeOrderModel.setEndorsementAmount(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("DateChangeFee")));

                // 预付服务费用
                BigDecimal loanServiceFee = BigDecimal.ZERO;
                // The advance fee enters the service fee and the total only when the switch is 1.
                if (1 == paymentServiceFee) {
                    loanServiceFee = TripDataDealUtils.getValue(flightOrderSettlementBaseInfo,"LoanServiceFee", BigDecimal.ZERO, BigDecimal::new);
                }

                // The service fee sums the base, refund, rebooking, itinerary, service package,
                // post-service and ticket delivery fees plus the advance fee. The coupon may be
                // added further below.
                planeOrderModel.setServiceFee(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("ServiceFee"))
                        .add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("RefundServiceFee")))
                        .add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("ReBookingServiceFee")))
                        .add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("ItineraryFee")))
                        .add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("ServicePackagePrice")))
                        .add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PostServiceFee")))
                        .add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("SendTicketFee")))
                        .add(loanServiceFee));
                // A missing OrderType is treated as 1.
                Integer orderType = flightOrderSettlementBaseInfo.getInteger("OrderType");
                orderType = orderType == null ? 1 : orderType; // 1 记帐,2 转挂
                // For type 2, the total is PostServiceFee plus the advance fee, and the personal
                // fee is RealAmountWithPostServiceFee minus that total, with product type B.
                // Example: PostServiceFee 5, no advance fee and RealAmountWithPostServiceFee 800
                // give a total of 5.00 and a personal fee of 795.00.
                if (2 == orderType) {
                    BigDecimal postServiceFee = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PostServiceFee"));
                    postServiceFee = postServiceFee.add(loanServiceFee);
                    planeOrderModel.setTotalAmount(postServiceFee.setScale(2, RoundingMode.HALF_UP));
                    BigDecimal personalfee = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("RealAmountWithPostServiceFee"));
                    planeOrderModel.setPersonalFee(personalfee.subtract(postServiceFee).setScale(2, BigDecimal.ROUND_HALF_UP));
                    planeOrderModel.setProductType(AbstractOrderModel.ProductType.B);
                } else if (1 == orderType) {
                    BigDecimal amount = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("Amount"))
                            .add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PostServiceFee")))
                            .add(loanServiceFee);
                    planeOrderModel.setTotalAmount(amount.setScale(2, BigDecimal.ROUND_HALF_UP));

                    BigDecimal personalPayTicketFee = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PersonalPayTicketFee"));
                    BigDecimal personalPayOilFee = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PersonalPayOilFee"));
                    BigDecimal personalPayBaseServiceFee = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PersonalPayBaseServiceFee"));
                    BigDecimal personalPayRefundServiceFee = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PersonalPayRefundServiceFee"));
                    BigDecimal personalPayTax = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PersonalPayTax"));
                    BigDecimal rebookInsuranceFee = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("RebookInsuranceFee"));
                    BigDecimal personalChannelFee = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PersonalChannelFee"));
                    BigDecimal personalRebookFee = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PersonalRebookFee"));
                    BigDecimal personalfee = personalPayTicketFee
                            .add(personalPayOilFee)
                            .add(personalPayBaseServiceFee)
                            .add(personalPayRefundServiceFee)
                            .add(personalPayTax)
                            .add(rebookInsuranceFee)
                            .add(personalChannelFee)
                            .add(personalRebookFee);
                    planeOrderModel.setPersonalFee(personalfee.setScale(2, BigDecimal.ROUND_HALF_UP));
                }
                planeOrderModel.setServiceFeePaytype("1");
                // 是否扣减优惠券税金
                BigDecimal coupon = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("Coupon"));
                // The coupon is applied after the total is computed, so it never changes the
                // total. Switch 1 adds it to the service fee; switch 0 stores it as the other
                // amount.
                if (coupons_tax_deduction == 1) {
                    //加到服务费里面
                    planeOrderModel.setServiceFee(planeOrderModel.getServiceFee().add(coupon));
                } else {
                    //设置其他费用
                    planeOrderModel.setOtherAmount(coupon);
                }
                planeOrderModel.setServer(Supplier.XIECHENG.name());
                // 携程支持扩展
                handlePlaneOrderExtCovert(planeOrderModel, OrderSettlementList);
                orderModels.add(planeOrderModel);
            }
        }
        // Rows with the same order id, passenger, arrival city and type share an order number and
        // are summed here.
        orderModels = handleRepeatTicketNo(orderModels);
        return orderModels;
    }

    /**
     * Merges plane rows by order number, keeping the first row of each number in input order. When
     * a number repeats, that row's total, airport, fuel, refund, insurance, service, other, ticket
     * and endorsement amounts become sums over all rows with that number, with null counted as
     * zero. Other fields stay as on the first row. Example: two "X-T" rows with totals 300 and 50
     * give one row with a total of 350.
     */
    private static List<PlaneOrderModel> handleRepeatTicketNo(List<PlaneOrderModel> details) {
        Multimap<String, PlaneOrderModel> mapS = ArrayListMultimap.create();
        List<PlaneOrderModel> newDetails = new ArrayList<>(details.size());
        List<String> orderNums = new ArrayList<>(details.size());
        // The multimap groups rows in input order. Each group includes the kept row itself, so the
        // sums cover the whole group.
        details.forEach(e -> mapS.put(e.getOrderNum(), e));
        for (PlaneOrderModel detail : details) {
            // orderNums tracks the numbers already emitted, so later duplicates are dropped.
            if (orderNums.contains(detail.getOrderNum())) {
                continue;
            }
            // The group size decides whether summing is needed; a number that occurs once is kept
            // unchanged.
            BigDecimal size = new BigDecimal(mapS.get(detail.getOrderNum()).size());
            if (size.longValue() > 1) {
                // The cast relies on ArrayListMultimap.get returning a List.
                List<PlaneOrderModel> list = (List<PlaneOrderModel>) mapS.get(detail.getOrderNum());
                detail.setTotalAmount(list.stream().map(e -> e.getTotalAmount() == null ? BigDecimal.ZERO : e.getTotalAmount()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                detail.setAirportPrice(list.stream().map(e -> e.getAirportPrice() == null ? BigDecimal.ZERO : e.getAirportPrice()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                detail.setFuelPrice(list.stream().map(e -> e.getFuelPrice() == null ? BigDecimal.ZERO : e.getFuelPrice()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                detail.setRefundAmount(list.stream().map(e -> e.getRefundAmount() == null ? BigDecimal.ZERO : e.getRefundAmount()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                detail.setAssuranceAmount(list.stream().map(e -> e.getAssuranceAmount() == null ? BigDecimal.ZERO : e.getAssuranceAmount()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                detail.setServiceFee(list.stream().map(e -> e.getServiceFee() == null ? BigDecimal.ZERO : e.getServiceFee()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                detail.setOtherAmount(list.stream().map(e -> e.getOtherAmount() == null ? BigDecimal.ZERO : e.getOtherAmount()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                detail.setTicketPrice(list.stream().map(e -> e.getTicketPrice() == null ? BigDecimal.ZERO : e.getTicketPrice()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                detail.setEndorsementAmount(list.stream().map(e -> e.getEndorsementAmount() == null ? BigDecimal.ZERO : e.getEndorsementAmount()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
            }
            newDetails.add(detail);
            orderNums.add(detail.getOrderNum());
        }
        return newDetails;
    }

    /**
     * Applies the same merge to hotel rows, summing the total, service fee, room amount and
     * personal fee. Split-mode rows with different "-n" suffixes never merge with each other.
     */
    private static List<HotelOrderModel> handleRepeatHotelTicketNo(List<HotelOrderModel> details) {
        Multimap<String, HotelOrderModel> mapS = ArrayListMultimap.create();
        List<HotelOrderModel> newDetails = new ArrayList<>(details.size());
        List<String> orderNums = new ArrayList<>(details.size());
        details.forEach(e -> mapS.put(e.getOrderNum(), e));
        for (HotelOrderModel detail : details) {
            if (orderNums.contains(detail.getOrderNum())) {
                continue;
            }
            BigDecimal size = new BigDecimal(mapS.get(detail.getOrderNum()).size());
            if (size.longValue() > 1) {
                List<HotelOrderModel> list = (List<HotelOrderModel>) mapS.get(detail.getOrderNum());
                detail.setTotalAmount(list.stream().map(e -> e.getTotalAmount() == null ? BigDecimal.ZERO : e.getTotalAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
                detail.setServiceFee(list.stream().map(e -> e.getServiceFee() == null ? BigDecimal.ZERO : e.getServiceFee()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
                detail.setRoomAmount(list.stream().map(e -> e.getRoomAmount() == null ? BigDecimal.ZERO : e.getRoomAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
                detail.setPersonalFee(list.stream().map(e -> e.getPersonalFee() == null ? BigDecimal.ZERO : e.getPersonalFee()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
            }
            newDetails.add(detail);
            orderNums.add(detail.getOrderNum());
        }
        return newDetails;
    }

    /**
     * 将订单号最后一个"-"之后的部分替换为订单类型
     */
    private static String handelOrderNum(String orderNum, String orderType) {
        // Replaces the text after the last '-' with orderType, so "A-B-O" with "T" gives "A-B-T".
        // A number without '-' is returned unchanged, and a null orderNum throws
        // NullPointerException.
        if (orderNum.contains("-")) {
            orderNum = orderNum.substring(0, orderNum.lastIndexOf('-') + 1) + orderType;
            return orderNum;
        }
        return orderNum;
    }

    /**
     * Converts train settlement rows. Each order number is the base number plus "-" + DetailType +
     * "-" + SubDetailType, so every detail and sub-detail combination forms its own row before
     * merging. The amounts depend on SettlementType "N" or "M" and on the advance fee switch.
     */
    private List<TrainOrderModel> trainOrderUpdateConvert(JSONArray trainSettelArray) {
        List<TrainOrderModel> orderModels = new ArrayList<>(trainSettelArray.size());
        // 预付服务费开关
        int paymentServiceFee = TripSyncConfigUtil.getIntValue("Ctrip_advance_payment_sevicefee", 0, Arrays.asList(0,1));
        for (int i = 0; i < trainSettelArray.size(); i++) {
            JSONObject trainSettlementObjects = trainSettelArray.getJSONObject(i);
            JSONArray trainSettlementDetail = trainSettlementObjects.getJSONArray("LstTrainSettlementDetail");
            trainSettlementDetail = trainSettlementDetail == null ? new JSONArray() : trainSettlementDetail;
            for (int j = 0; j < trainSettlementDetail.size(); j++) {
                JSONObject OrderSettlementList = trainSettlementDetail.getJSONObject(j);
                // Null entries in the detail array are skipped.
                if (null == OrderSettlementList) {
                    continue;
                }
                JSONObject traintOrderSettlementBaseInfo = OrderSettlementList.getJSONObject("TrainSettlementOrder");
                traintOrderSettlementBaseInfo = traintOrderSettlementBaseInfo == null ? new JSONObject() : traintOrderSettlementBaseInfo;
                JSONObject traintSettlementPassengerInfo = OrderSettlementList.getJSONObject("TrainSettlementPassenger");
                traintSettlementPassengerInfo = traintSettlementPassengerInfo == null ? new JSONObject() : traintSettlementPassengerInfo;
                JSONObject traintSettlementTicketInfo = OrderSettlementList.getJSONObject("TrainSettlementTicket");
                traintSettlementTicketInfo = traintSettlementTicketInfo == null ? new JSONObject() : traintSettlementTicketInfo;
                JSONObject trainSettlementDetailInfo = OrderSettlementList.getJSONObject("TrainSettlementDetail");
                trainSettlementDetailInfo = trainSettlementDetailInfo == null ? new JSONObject() : trainSettlementDetailInfo;
                TrainOrderModel trainOrderModel = new TrainOrderModel();
                trainOrderModel.setChecking(Boolean.TRUE);
                String orderID = traintOrderSettlementBaseInfo.getOrDefault("OrderId", "").toString();
                String passengerName = traintSettlementPassengerInfo.getOrDefault("PassengerName", "").toString();
                // arriveaddress comes from the ticket block, empty when that block is missing, and
                // feeds both the order number and the arrival city.
                String arriveaddress = null;
                if (traintSettlementTicketInfo != null) {
                    arriveaddress = traintSettlementTicketInfo.getOrDefault("ArrivalCityName", "").toString();
                }
                String detailType = trainSettlementDetailInfo.getOrDefault("DetailType", "").toString();
                String subDetailType = trainSettlementDetailInfo.getOrDefault("SubDetailType", "").toString();
                // CorpSync.splicOrderNumNotype combines order id, passenger and arrival city.
                // Appending the detail type parts keeps rows of different types separate during
                // merging.
                String orderNumNotype = CorpSync.splicOrderNumNotype(orderID, passengerName, arriveaddress);
                trainOrderModel.setOrderNum(orderNumNotype + "-" + detailType + "-" + subDetailType);
                trainOrderModel.setBookedname(traintOrderSettlementBaseInfo.getOrDefault("UserName", "").toString());
                trainOrderModel.setSourceBookedId(traintOrderSettlementBaseInfo.getOrDefault("PreEmployeeID", "").toString());
                trainOrderModel.setPassegername(passengerName);//乘客
                trainOrderModel.setPasseger(traintSettlementPassengerInfo.getOrDefault("EmployeeID", "").toString());
                trainOrderModel.setOaBillNum(traintOrderSettlementBaseInfo.getOrDefault("JouneryID", "").toString());
                // TargetDate becomes the order date, and the detail's Createtime becomes the
                // happened date.
                Date orderDate = TripCommonUtil.strToDate(traintOrderSettlementBaseInfo.getOrDefault("TargetDate", "").toString(), "yyyy-MM-dd HH:mm:ss.SSS");
                trainOrderModel.setOrderDate(orderDate);
                Date happendDate = TripCommonUtil.strToDate(trainSettlementDetailInfo.getOrDefault("Createtime", "").toString(), "yyyy-MM-dd HH:mm:ss.SSS");
                trainOrderModel.setHappendDate(happendDate);
                trainOrderModel.setParentOrderNum(orderID);
                trainOrderModel.setOrderSort(AbstractOrderModel.OrderSort.A);
                trainOrderModel.setOrderNatrue(AbstractOrderModel.OrderNatrue.A);
                // The product type first comes from CTripPropMapping by SettlementType. The "N"
                // branch below forces B, while "M" keeps the mapped value.
                trainOrderModel.setProductType(CTripPropMapping.setProductType(trainSettlementDetailInfo.getOrDefault("SettlementType", "").toString()));
                AbstractOrderModel.OrderType orderType = CTripPropMapping.setOrderType(trainSettlementDetailInfo.getOrDefault("DetailType", "").toString());
                trainOrderModel.setOrderType(orderType);
                trainOrderModel.setServer(Supplier.XIECHENG.name());
                if (traintSettlementTicketInfo != null) {
                    trainOrderModel.setDepartAddress(traintSettlementTicketInfo.getOrDefault("DepartureStationName", "").toString());
                    trainOrderModel.setArriveAddress(traintSettlementTicketInfo.getOrDefault("ArrivalStationName", "").toString());
                    trainOrderModel.setDepartCity(traintSettlementTicketInfo.getOrDefault("DepartureCityName", "").toString());
                    trainOrderModel.setArriveCity(arriveaddress);
                    Date departureDate = TripCommonUtil.strToDate(traintSettlementTicketInfo.getOrDefault("DepartureDate", "").toString(), "yyyy-MM-dd HH:mm:ss.SSS");
                    trainOrderModel.setDepartTime(departureDate);
                    Date arrivalDate = TripCommonUtil.strToDate(traintSettlementTicketInfo.getOrDefault("ArrivalDate", "").toString(), "yyyy-MM-dd HH:mm:ss.SSS");
                    trainOrderModel.setArriveTime(arrivalDate);
                    trainOrderModel.setVendorName(traintSettlementTicketInfo.getOrDefault("TrainName", "").toString());
                    // Reasons are cut to at most 250 characters by StringUtils.abbreviate, which
                    // ends a cut text with "...".
                    trainOrderModel.setRefundReason(StringUtils.abbreviate(traintSettlementTicketInfo.getOrDefault("RefundreasonCodeDesc", "").toString(),250));
                    trainOrderModel.setChangeReason(StringUtils.abbreviate(traintSettlementTicketInfo.getOrDefault("ChangeDescription", "").toString(),250));
                    trainOrderModel.setTrainseat(TTripPropMapping.trainSeatMap().get(traintSettlementTicketInfo.getOrDefault("FirstSeatTypeName", "").toString()));
                }

                // 预付服务费用
                BigDecimal loanServiceFee = TripDataDealUtils.getValue(trainSettlementDetailInfo ,"LoanServiceFee", BigDecimal.ZERO, BigDecimal::new);
                // serviceLoanServiceFee keeps the original advance fee for the service fee sum,
                // whatever the branches below do to loanServiceFee.
                BigDecimal serviceLoanServiceFee = loanServiceFee;
                // For "N", switch 0 drops the advance fee; total = PostServiceFee + advance fee,
                // and personal fee = RealAmountHasPost - total. Example with switch 1:
                // PostServiceFee 5, advance fee 2 and RealAmountHasPost 300 give a total of 7.00
                // and a personal fee of 293.00.
                if ("N".equals(trainSettlementDetailInfo.getOrDefault("SettlementType", "").toString())) {
                    if (0 == paymentServiceFee) {
                        loanServiceFee = BigDecimal.ZERO;
                    }
                    BigDecimal postServiceFee = TripClassUtil.getDefaultBigDecimal(trainSettlementDetailInfo.getBigDecimal("PostServiceFee"));
                    postServiceFee = postServiceFee.add(loanServiceFee);
                    trainOrderModel.setTotalAmount(postServiceFee.setScale(2, BigDecimal.ROUND_HALF_UP));
                    BigDecimal realAmountHasPost = TripClassUtil.getDefaultBigDecimal(trainSettlementDetailInfo.getBigDecimal("RealAmountHasPost"));
                    trainOrderModel.setPersonalFee(realAmountHasPost.subtract(postServiceFee).setScale(2, BigDecimal.ROUND_HALF_UP));
                    trainOrderModel.setProductType(AbstractOrderModel.ProductType.B);
                } else if ("M".equals(trainSettlementDetailInfo.getOrDefault("SettlementType", "").toString())) {
                    // For "M", switch 0 subtracts the advance fee from RealAmountHasPost and
                    // switch 1 leaves it as it is. With 300 and 2, the total is 298.00 or 300.00.
                    // The personal fee is the sum of the personal-pay ticket, service and other
                    // fees.
                    if (0 == paymentServiceFee) {
                        loanServiceFee = loanServiceFee.negate();
                    } else {
                        loanServiceFee = BigDecimal.ZERO;
                    }
                    BigDecimal realAmountHasPost = TripClassUtil.getDefaultBigDecimal(trainSettlementDetailInfo.getBigDecimal("RealAmountHasPost"));
                    realAmountHasPost = realAmountHasPost.add(loanServiceFee);
                    trainOrderModel.setTotalAmount(realAmountHasPost.setScale(2, BigDecimal.ROUND_HALF_UP));
                    BigDecimal PersonalPayTicketFee = TripClassUtil.getDefaultBigDecimal(trainSettlementDetailInfo.getBigDecimal("PersonalPayTicketFee"));
                    BigDecimal PersonalPayServiceFee = TripClassUtil.getDefaultBigDecimal(trainSettlementDetailInfo.getBigDecimal("PersonalPayServiceFee"));
                    BigDecimal PersonalPayOtherFee = TripClassUtil.getDefaultBigDecimal(trainSettlementDetailInfo.getBigDecimal("PersonalPayOtherFee"));
                    BigDecimal personalfee = PersonalPayTicketFee.add(PersonalPayServiceFee).add(PersonalPayOtherFee);
                    trainOrderModel.setPersonalFee(personalfee.setScale(2, BigDecimal.ROUND_HALF_UP));
                }
                trainOrderModel.setServiceFeePaytype("1");
                // With switch 0 the advance fee never enters the service fee, for any
                // SettlementType. With switch 1 it is added once.
                if (0 == paymentServiceFee) {
                    serviceLoanServiceFee = BigDecimal.ZERO;
                }
                trainOrderModel.setServiceFee(TripClassUtil.getDefaultBigDecimal(trainSettlementDetailInfo.getBigDecimal("ServerFee"))
                        .add(TripClassUtil.getDefaultBigDecimal(trainSettlementDetailInfo.getBigDecimal("ReBookingServiceFee")))
                        .add(TripClassUtil.getDefaultBigDecimal(trainSettlementDetailInfo.getBigDecimal("PostServiceFee")))
                        .add(serviceLoanServiceFee));

                // Refund amount = refundRescheduleFee + CancelFee, and the endorsement amount is
                // delayRescheduleFee. Each is zero when missing, and the keys are read with the
                // exact case written here.
                BigDecimal refundRescheduleFee =  TripDataDealUtils.getValue(trainSettlementDetailInfo ,"refundRescheduleFee", BigDecimal.ZERO, BigDecimal::new);
                BigDecimal cancelFee = TripDataDealUtils.getValue(trainSettlementDetailInfo ,"CancelFee", BigDecimal.ZERO, BigDecimal::new);
                trainOrderModel.setRefundamount(refundRescheduleFee.add(cancelFee));
                trainOrderModel.setEndorsementAmount(TripDataDealUtils.getValue(trainSettlementDetailInfo ,"delayRescheduleFee", BigDecimal.ZERO, BigDecimal::new));
                // The deal amount holds InsuranceFee, and the ticket price holds TrainChangePrice.
                trainOrderModel.setDealAmount(TripClassUtil.getDefaultBigDecimal(trainSettlementDetailInfo.getBigDecimal("InsuranceFee")));
                trainOrderModel.setTicketPrice(TripClassUtil.getDefaultBigDecimal(trainSettlementDetailInfo.getBigDecimal("TrainChangePrice")));

                // The status is looked up by DetailType, with "O" used when the key is missing.
                String orderStatus = CTripPropMapping.ctripTrainOrderStatusMap().get(trainSettlementDetailInfo.getOrDefault("DetailType", "O").toString());
                trainOrderModel.setOrderStatus(orderStatus);
                trainOrderModel.setOperationType(AbstractOrderModel.OperationType.F);

                // 携程支持扩展
                handleTrainOrderExtCovert(trainOrderModel, OrderSettlementList);
                orderModels.add(trainOrderModel);
            }
        }
        // 携程有重复订单号的的订单，进行合并
        orderModels = handleRepeatTrainTicketNo(orderModels);
        // Returns one model per suffixed order number, with the amounts of repeated rows summed.
        return orderModels;
    }

    /**
     * Merges train rows by order number, keeping the first row and summing the total, refund,
     * deal, service fee and ticket price over all rows with that number. Other fields, including
     * the personal fee, stay as on the first row.
     */
    private List<TrainOrderModel> handleRepeatTrainTicketNo(List<TrainOrderModel> details) {
        Multimap<String, TrainOrderModel> mapS = ArrayListMultimap.create();
        List<TrainOrderModel> newDetails = new ArrayList<>(details.size());
        List<String> orderNums = new ArrayList<>(details.size());
        details.forEach(e -> mapS.put(e.getOrderNum(), e));
        for (TrainOrderModel detail : details) {
            if (orderNums.contains(detail.getOrderNum())) {
                continue;
            }
            BigDecimal size = new BigDecimal(mapS.get(detail.getOrderNum()).size());
            if (size.longValue() > 1) {
                List<TrainOrderModel> list = (List<TrainOrderModel>) mapS.get(detail.getOrderNum());
                // Null values are skipped, and a group where every value is null sums to zero.
                detail.setTotalAmount(list.stream().filter(e -> e.getTotalAmount() != null).map(e -> e.getTotalAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
                detail.setRefundamount(list.stream().filter(e -> e.getRefundamount() != null).map(e -> e.getRefundamount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
                detail.setDealAmount(list.stream().filter(e -> e.getDealAmount() != null).map(e -> e.getDealAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
                detail.setServiceFee(list.stream().filter(e -> e.getServiceFee() != null).map(e -> e.getServiceFee()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
                detail.setTicketPrice(list.stream().map(e -> e.getTicketPrice() == null ? BigDecimal.ZERO : e.getTicketPrice()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
            }
            newDetails.add(detail);
            orderNums.add(detail.getOrderNum());
        }
        return newDetails;
    }

    /**
     * Merges car rows by order id, keeping the first row and summing the total, deal amount and
     * service fee. The personal fee and all other fields stay as on the first row.
     */
    private List<VehicleOrderModel> handleRepeatVehicleTicketNo(List<VehicleOrderModel> details) {
        Multimap<String, VehicleOrderModel> mapS = ArrayListMultimap.create();
        List<VehicleOrderModel> newDetails = new ArrayList<>(details.size());
        List<String> orderNums = new ArrayList<>(details.size());
        details.forEach(e -> mapS.put(e.getOrderNum(), e));
        for (VehicleOrderModel detail : details) {
            if (orderNums.contains(detail.getOrderNum())) {
                continue;
            }
            BigDecimal size = new BigDecimal(mapS.get(detail.getOrderNum()).size());
            if (size.longValue() > 1) {
                List<VehicleOrderModel> list = (List<VehicleOrderModel>) mapS.get(detail.getOrderNum());
                detail.setTotalAmount(list.stream().filter(e -> e.getTotalAmount() != null).map(e -> e.getTotalAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
                detail.setDealAmount(list.stream().filter(e -> e.getDealAmount() != null).map(e -> e.getDealAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
                detail.setServiceFee(list.stream().filter(e -> e.getServiceFee() != null).map(e -> e.getServiceFee()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
            }
            newDetails.add(detail);
            orderNums.add(detail.getOrderNum());
        }
        return newDetails;
    }
}
