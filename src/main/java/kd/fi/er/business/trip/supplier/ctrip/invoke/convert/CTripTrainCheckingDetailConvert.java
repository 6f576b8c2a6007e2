/*
 * Turns one Ctrip train settlement record into a one-element list of TrainCheckingBillDetailModel.
 * The record has four nested JSON sections: order, passenger, ticket and detail. Each missing
 * section is replaced by an empty object, so every later read falls back to an empty string or
 * zero instead of failing. Identity, route and date fields are copied first. Amounts follow, and
 * how LoanServiceFee enters the total, personal and service amounts depends on the SettlementType
 * (N or M) and on the paymentServiceFee config value.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke.convert;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.TrainCheckingBillDetailModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CTripPropMapping;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripPropMapping;
import kd.fi.er.business.trip.util.TripClassUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.utils.TripDataDealUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 携程火车票对账单转换
 */
public class CTripTrainCheckingDetailConvert {
    /**
     * The argument itself must not be null, since its getJSONObject is called directly. Each call
     * builds exactly one model and returns it in a new list.
     */
    public static List<TrainCheckingBillDetailModel> convert(JSONObject OrderSettlementList) {
        // The value defaults to 0, and 0 and 1 are passed as the allowed values. Below it is only
        // ever compared with 0, so any non-zero value takes the same paths as 1.
        int paymentServiceFee = TripSyncConfigUtil.getIntValue("Ctrip_advance_payment_sevicefee", 0,
                Arrays.asList(0,1));
        // 账单
        List<TrainCheckingBillDetailModel> details = new ArrayList<>(4);
        // This single model is filled field by field and then added to the list at the end.
        TrainCheckingBillDetailModel trainCheckingBillDetailModel = new TrainCheckingBillDetailModel();
        // TrainSettlementOrder(一级)
        JSONObject traintOrderSettlementBaseInfo = OrderSettlementList.getJSONObject("TrainSettlementOrder");
        // Swapping a null section for an empty JSONObject is what lets the getOrDefault calls
        // below return their empty-string default instead of throwing.
        traintOrderSettlementBaseInfo = traintOrderSettlementBaseInfo == null ? new JSONObject() : traintOrderSettlementBaseInfo;
        //TrainSettlementPassenger(二级)
        JSONObject traintSettlementPassengerInfo = OrderSettlementList.getJSONObject("TrainSettlementPassenger");
        traintSettlementPassengerInfo = traintSettlementPassengerInfo == null ? new JSONObject() : traintSettlementPassengerInfo;
        //TrainSettlementTicket(三级)
        JSONObject traintSettlementTicketInfo = OrderSettlementList.getJSONObject("TrainSettlementTicket");
        traintSettlementTicketInfo = traintSettlementTicketInfo == null ? new JSONObject() : traintSettlementTicketInfo;
        //TrainSettlementDetail(四级)
        JSONObject TrainSettlementDetailInfo = OrderSettlementList.getJSONObject("TrainSettlementDetail");
        TrainSettlementDetailInfo = TrainSettlementDetailInfo == null ? new JSONObject() : TrainSettlementDetailInfo;

        String orderID = traintOrderSettlementBaseInfo.getOrDefault("OrderId", StringUtils.EMPTY).toString();
        String passengerName = traintSettlementPassengerInfo.getOrDefault("PassengerName", StringUtils.EMPTY).toString();
        String arriveaddress = null;
        // The ticket section is never null after the swap above, so arriveaddress always ends up a
        // string, possibly empty.
        if (traintSettlementTicketInfo != null){
            arriveaddress = traintSettlementTicketInfo.getOrDefault("ArrivalCityName", StringUtils.EMPTY).toString();
        }
        String detailType = TrainSettlementDetailInfo.getOrDefault("DetailType", StringUtils.EMPTY).toString();
        String subDetailType = TrainSettlementDetailInfo.getOrDefault("SubDetailType", StringUtils.EMPTY).toString();
        // The base number comes from CorpSync using order id, passenger name and arrival city. The
        // detail type and subtype are then appended with dashes, so settlement lines of the same
        // ticket that differ in type get different numbers. For example, base X with types D and S
        // gives X-D-S, and with both types empty it gives X--.
        String orderNumNotype = CorpSync.splicOrderNumNotype(orderID, passengerName, arriveaddress);
        trainCheckingBillDetailModel.setOrderNum(orderNumNotype + "-" + detailType + "-" + subDetailType);
        trainCheckingBillDetailModel.setBookedname(traintOrderSettlementBaseInfo.getOrDefault("UserName", StringUtils.EMPTY).toString());
        trainCheckingBillDetailModel.setSourceBookedId(traintOrderSettlementBaseInfo.getOrDefault("PreEmployeeID", StringUtils.EMPTY).toString());
        trainCheckingBillDetailModel.setPassegername(passengerName);
        trainCheckingBillDetailModel.setPasseger(traintSettlementPassengerInfo.getOrDefault("EmployeeID", StringUtils.EMPTY).toString());
        trainCheckingBillDetailModel.setBatchno(TrainSettlementDetailInfo.getOrDefault("BatchNo", StringUtils.EMPTY).toString());
        trainCheckingBillDetailModel.setSubBatchno(TrainSettlementDetailInfo.getOrDefault("SubAccCheckBatchNo", StringUtils.EMPTY).toString());

        trainCheckingBillDetailModel.setOaBillNum(traintOrderSettlementBaseInfo.getOrDefault("JouneryID", StringUtils.EMPTY).toString());

        // Both the order date and the happen date expect the millisecond pattern yyyy-MM-dd
        // HH:mm:ss.SSS.
        Date orderDate = TripCommonUtil.strToDate(traintOrderSettlementBaseInfo.getOrDefault("TargetDate", StringUtils.EMPTY).toString(), "yyyy-MM-dd HH:mm:ss.SSS");
        trainCheckingBillDetailModel.setOrderDate(orderDate);
        Date happendDate = TripCommonUtil.strToDate(TrainSettlementDetailInfo.getOrDefault("Createtime", StringUtils.EMPTY).toString(), "yyyy-MM-dd HH:mm:ss.SSS");
        trainCheckingBillDetailModel.setHappendDate(happendDate);

        //携程交易日取批次号
        if (!TripSyncConfigUtil.getBoolean("ttrip_period_value", Boolean.TRUE)) {
            String batchNo = TrainSettlementDetailInfo.getOrDefault("BatchNo", StringUtils.EMPTY).toString();
            // Only the text after the last underscore is used, and only when it is exactly 8
            // characters long. Any other batch number keeps the Createtime date.
            if (batchNo.contains("_")) {
                String date = batchNo.substring(batchNo.lastIndexOf("_") + 1);
                if (date.length() == 8) {
                    //批次号最后一段为yyyyMMdd格式的日期
                    java.util.Calendar cal = Calendar.getInstance();
                    // The month is reduced by one because Calendar months are zero-based. parseInt
                    // throws NumberFormatException if those 8 characters are not all digits.
                    cal.set(java.lang.Integer.parseInt(date.substring(0, 4)),
                            java.lang.Integer.parseInt(date.substring(4, 6)) - 1,
                            java.lang.Integer.parseInt(date.substring(6, 8)));

                    // Hour, minute, second and millisecond are zeroed, so the date falls at
                    // midnight.
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    trainCheckingBillDetailModel.setHappendDate(cal.getTime());
                }
            }
        }

        trainCheckingBillDetailModel.setParentordernum(orderID);
        trainCheckingBillDetailModel.setOrderSort(AbstractCheckingBillDetailModel.OrderSort.A);
        trainCheckingBillDetailModel.setOrderNatrue(AbstractOrderModel.OrderNatrue.A);
        // For SettlementType N this mapped product type is later replaced by ProductType.B.
        trainCheckingBillDetailModel.setProductType(CTripPropMapping.setProductType(TrainSettlementDetailInfo.getOrDefault("SettlementType", StringUtils.EMPTY).toString()));
        AbstractOrderModel.OrderType orderType = CTripPropMapping.setOrderType(detailType);
        trainCheckingBillDetailModel.setOrderType(orderType);
        trainCheckingBillDetailModel.setServer(Supplier.XIECHENG.name());

        if (traintSettlementTicketInfo != null){
            trainCheckingBillDetailModel.setDepartAddress(traintSettlementTicketInfo.getOrDefault("DepartureStationName", StringUtils.EMPTY).toString());
            trainCheckingBillDetailModel.setArriveAddress(traintSettlementTicketInfo.getOrDefault("ArrivalStationName", StringUtils.EMPTY).toString());
            trainCheckingBillDetailModel.setDepartCity(traintSettlementTicketInfo.getOrDefault("DepartureCityName", StringUtils.EMPTY).toString());
            trainCheckingBillDetailModel.setArriveCity(arriveaddress);

            Date departureDate = TripCommonUtil.strToDate(traintSettlementTicketInfo.getOrDefault("DepartureDate", StringUtils.EMPTY).toString(), "yyyy-MM-dd HH:mm:ss.SSS");
            trainCheckingBillDetailModel.setDepartTime(departureDate);
            Date arrivalDate = TripCommonUtil.strToDate(traintSettlementTicketInfo.getOrDefault("ArrivalDate", StringUtils.EMPTY).toString(), "yyyy-MM-dd HH:mm:ss.SSS");
            trainCheckingBillDetailModel.setArriveTime(arrivalDate);
            trainCheckingBillDetailModel.setVendorname(traintSettlementTicketInfo.getOrDefault("TrainName", StringUtils.EMPTY).toString());
            // The seat name is looked up in the travelno1 seat map. A name missing from the map
            // leaves the seat null.
            trainCheckingBillDetailModel.setTrainseat(TTripPropMapping.trainSeatMap().get(traintSettlementTicketInfo.getOrDefault("FirstSeatTypeName", StringUtils.EMPTY).toString()));
            // abbreviate keeps at most 250 characters, counting the trailing ellipsis it adds. The
            // change reason below gets the same treatment.
            trainCheckingBillDetailModel.setRefundReason(StringUtils.abbreviate(traintSettlementTicketInfo.getOrDefault("RefundreasonCodeDesc", StringUtils.EMPTY).toString(), 250));
            trainCheckingBillDetailModel.setChangeReason(StringUtils.abbreviate(traintSettlementTicketInfo.getOrDefault("ChangeDescription", StringUtils.EMPTY).toString(), 250));
        }

        // 个人金额计算
        BigDecimal loanServiceFee = TripDataDealUtils.getValue(TrainSettlementDetailInfo, "LoanServiceFee", BigDecimal.ZERO, BigDecimal::new);
        // This keeps the untouched LoanServiceFee for the service-fee sum. The branches below may
        // zero or negate loanServiceFee.
        BigDecimal serviceLoanServiceFee = loanServiceFee;
        // Example with PostServiceFee 5, LoanServiceFee 3 and RealAmountHasPost 100. With the flag
        // at 1, total is 8.00 and personal fee is 92.00. With the flag at 0, total is 5.00 and
        // personal fee is 95.00.
        if("N".equals(TrainSettlementDetailInfo.getOrDefault("SettlementType", StringUtils.EMPTY).toString())){
            if (0 == paymentServiceFee) {
                loanServiceFee = BigDecimal.ZERO;
            }
            BigDecimal postServiceFee = TripClassUtil.getDefaultBigDecimal(TrainSettlementDetailInfo.getBigDecimal("PostServiceFee"));

            // 企业承担的订单金额 = PostServiceFee + 梯度服务费
            postServiceFee = postServiceFee.add(loanServiceFee);
            // Both amounts are rounded half-up to two decimals. postServiceFee already holds the
            // added loan fee, so the subtraction below uses that same sum.
            trainCheckingBillDetailModel.setTotalAmount(postServiceFee.setScale(2, BigDecimal.ROUND_HALF_UP));

            // 个人金额 = RealAmountHasPost - 企业承担的订单金额
            BigDecimal realAmountHasPost = TripClassUtil.getDefaultBigDecimal(TrainSettlementDetailInfo.getBigDecimal("RealAmountHasPost"));
            trainCheckingBillDetailModel.setPersonalFee(realAmountHasPost.subtract(postServiceFee).setScale(2, BigDecimal.ROUND_HALF_UP));

            trainCheckingBillDetailModel.setProductType(AbstractOrderModel.ProductType.B);
        }else if("M".equals(TrainSettlementDetailInfo.getOrDefault("SettlementType", StringUtils.EMPTY).toString())){
            if (0 == paymentServiceFee) {
                loanServiceFee = loanServiceFee.negate();
            }else {
                loanServiceFee = BigDecimal.ZERO;
            }

            // 出票实际支付 + 梯度服务费
            BigDecimal realAmountHasPost = TripClassUtil.getDefaultBigDecimal(TrainSettlementDetailInfo.getBigDecimal("RealAmountHasPost"));
            realAmountHasPost = realAmountHasPost.add(loanServiceFee);
            trainCheckingBillDetailModel.setTotalAmount(realAmountHasPost.setScale(2, BigDecimal.ROUND_HALF_UP));
            BigDecimal PersonalPayTicketFee = TripClassUtil.getDefaultBigDecimal(TrainSettlementDetailInfo.getBigDecimal("PersonalPayTicketFee"));
            BigDecimal PersonalPayServiceFee = TripClassUtil.getDefaultBigDecimal(TrainSettlementDetailInfo.getBigDecimal("PersonalPayServiceFee"));
            BigDecimal PersonalPayOtherFee = TripClassUtil.getDefaultBigDecimal(TrainSettlementDetailInfo.getBigDecimal("PersonalPayOtherFee"));
            // Personal fee here is the sum of the three PersonalPay fields, each zero when absent,
            // and does not depend on the flag.
            BigDecimal personalfee = PersonalPayTicketFee.add(PersonalPayServiceFee).add(PersonalPayOtherFee);
            trainCheckingBillDetailModel.setPersonalFee(personalfee.setScale(2, BigDecimal.ROUND_HALF_UP));
        }

        trainCheckingBillDetailModel.setServiceFeePaytype("1");
        // Example with ServerFee 2, ReBookingServiceFee 0, PostServiceFee 5 and LoanServiceFee 3.
        // The service fee is 10 at flag 1 and 7 at flag 0. Unlike the amounts above, this sum is
        // not rescaled.
        if (0 == paymentServiceFee) {
            serviceLoanServiceFee = BigDecimal.ZERO;
        }
        // ServerFee+ReBookingServiceFee+PostServiceFee+LoanServiceFee(梯度服务费)
        trainCheckingBillDetailModel.setServiceFee(TripClassUtil.getDefaultBigDecimal(TrainSettlementDetailInfo.getBigDecimal("ServerFee"))
                .add(TripClassUtil.getDefaultBigDecimal(TrainSettlementDetailInfo.getBigDecimal("ReBookingServiceFee")))
                .add(TripClassUtil.getDefaultBigDecimal(TrainSettlementDetailInfo.getBigDecimal("PostServiceFee")))
                .add(serviceLoanServiceFee));

        // The refund amount adds refundRescheduleFee and CancelFee, each zero when absent. The key
        // names keep their exact casing, so they must match the incoming JSON as written.
        BigDecimal refundRescheduleFee = TripDataDealUtils.getValue(TrainSettlementDetailInfo, "refundRescheduleFee", BigDecimal.ZERO,BigDecimal::new);
        BigDecimal cancelFee = TripDataDealUtils.getValue(TrainSettlementDetailInfo,
                "CancelFee", BigDecimal.ZERO,BigDecimal::new);
        trainCheckingBillDetailModel.setRefundamount(refundRescheduleFee.add(cancelFee));
        trainCheckingBillDetailModel.setEndorsementAmount(TripDataDealUtils.getValue(TrainSettlementDetailInfo,
                "delayRescheduleFee", BigDecimal.ZERO,BigDecimal::new));
        // Insurance fee and change price read through getBigDecimal and become zero when missing.
        trainCheckingBillDetailModel.setAssuranceAmount(TripClassUtil.getDefaultBigDecimal(TrainSettlementDetailInfo.getBigDecimal("InsuranceFee")));
        // 改签差价TrainChangePrice
        trainCheckingBillDetailModel.setTicketPrice(TripClassUtil.getDefaultBigDecimal(TrainSettlementDetailInfo.getBigDecimal("TrainChangePrice")));

        // The status is looked up by the raw DetailType, so a type missing from the map leaves the
        // status null. The operation type is fixed at F for every record.
        String orderStatus = CTripPropMapping.ctripTrainOrderStatusMap().get(detailType);
        trainCheckingBillDetailModel.setOperationType(AbstractOrderModel.OperationType.F);
        trainCheckingBillDetailModel.setOrderStatus(orderStatus);
        // The list has a capacity of 4 but always holds this one model.
        details.add(trainCheckingBillDetailModel);
        return details;
    }
}
