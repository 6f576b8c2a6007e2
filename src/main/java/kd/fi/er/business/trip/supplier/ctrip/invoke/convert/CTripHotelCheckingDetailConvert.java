/*
 * Turns one settlement record, made of SettlementDetail, OrderDetail and HotelDetail sections,
 * into hotel checking-bill detail models. First it fills one template model with the shared order,
 * date, hotel and amount fields. Then it clones the template once for each entry in
 * ClientDetailList. When splitting is on, every traveler gets an equal share of the amounts, and
 * the first traveler takes the rounding remainder. When splitting is off, only the traveler whose
 * name matches the settlement ClientName is emitted, and the method returns at that point. Records
 * whose DetailType is "R" are emitted as "-T1" copies with order type T.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke.convert;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.HotelCheckingBillDetailModel;
import kd.fi.er.business.trip.model.HotelOrderModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.CTripHotelUtil;
import kd.fi.er.business.trip.util.TripClassUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.utils.TripDataDealUtils;
import kd.fi.er.business.utils.ActionLocalCache;

import org.apache.commons.lang3.StringUtils;

public class CTripHotelCheckingDetailConvert {


    /**
     * The result holds one detail per non-null traveler in split mode, and at most one detail in
     * non-split mode. An empty or missing traveler list gives an empty list.
     * CloneNotSupportedException can come out of the model clone calls.
     */
    public static List<HotelCheckingBillDetailModel> convert(JSONObject settlementInfoDetailObject) throws CloneNotSupportedException {

        // Only the value 1 makes LoanServiceFee count toward the service fee and total amount
        // further down.
        int paymentServiceFee = TripSyncConfigUtil.getIntValue("Ctrip_advance_payment_sevicefee", 0, Arrays.asList(0, 1));
        // The value is cached in ActionLocalCache under this key, so the config is looked up once
        // per cached action and defaults to true. It decides between the split-per-traveler path
        // and the single-matching-traveler path.
        boolean paramValue = (boolean) ActionLocalCache.get().get("Split_hotel_settlement", "Split_hotel_settlement", () -> TripSyncConfigUtil.getBoolean("Split_hotel_settlement", Boolean.TRUE));
        List<HotelCheckingBillDetailModel> details = new ArrayList<>(4);
        HotelCheckingBillDetailModel hotelCheckingBillDetailModel = new HotelCheckingBillDetailModel();
        JSONObject settlementDetailObject = settlementInfoDetailObject.getJSONObject("SettlementDetail");
        // Missing sections are replaced by empty objects so the getOrDefault and getXxx calls
        // below never hit a null, and every field falls back to its default.
        settlementDetailObject = null == settlementDetailObject ? new JSONObject() : settlementDetailObject;
        JSONObject orderDetailObject = settlementInfoDetailObject.getJSONObject("OrderDetail");
        orderDetailObject = null == orderDetailObject ? new JSONObject() : orderDetailObject;
        JSONObject hotelDetailObject = settlementInfoDetailObject.getJSONObject("HotelDetail");
        hotelDetailObject = null == hotelDetailObject ? new JSONObject() : hotelDetailObject;
        // OrderID fills both the parent order number and, further down, the order number that
        // split details extend with suffixes.
        hotelCheckingBillDetailModel.setParentordernum(settlementDetailObject.getOrDefault("OrderID", "").toString());
        // OA单据编号
        String journeyID = orderDetailObject.getOrDefault("HotelRelatedJourneyNo", "").toString();
        hotelCheckingBillDetailModel.setOaBillNum(journeyID);
        // 批次号
        hotelCheckingBillDetailModel.setBatchno(settlementDetailObject.getOrDefault("AccCheckBatchNo", "").toString());
        hotelCheckingBillDetailModel.setSubBatchno(settlementDetailObject.getOrDefault("SubAccCheckBatchNo", "").toString());
        hotelCheckingBillDetailModel.setServer(Supplier.XIECHENG.name());
        // 携程account id
        hotelCheckingBillDetailModel.setAccountID(settlementDetailObject.getIntValue("AccountId"));
        // 结算创建时间
        Date createTime = TripCommonUtil.strToDate(settlementDetailObject.getOrDefault("Createtime", "").toString(), "yyyy-MM-dd HH:mm:ss.SSS");
        // 获取订单日期
        Date orderDate = TripCommonUtil.strToDate(orderDetailObject.getOrDefault("OrderDate", "").toString(), "yyyy-MM-dd HH:mm:ss.SSS");
        hotelCheckingBillDetailModel.setOrderDate(orderDate);
        // The happen date defaults to the settlement creation time and may be replaced just below.
        hotelCheckingBillDetailModel.setHappendDate(createTime);
        // 根据参数判断发生日期取值方式
        if (!TripSyncConfigUtil.getBoolean("ttrip_period_value", Boolean.TRUE)) {
            String accCheckBatchNo = settlementDetailObject.getOrDefault("AccCheckBatchNo", "").toString();
            if (accCheckBatchNo.contains("_")) {
                String date = accCheckBatchNo.substring(accCheckBatchNo.lastIndexOf("_") + 1);
                if (date.length() == 8) {
                    Calendar cal = Calendar.getInstance();
                    cal.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1, Integer.parseInt(date.substring(6, 8)));
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    hotelCheckingBillDetailModel.setHappendDate(cal.getTime());
                }
            }
        }

        // 房费
        BigDecimal amount = TripClassUtil.getDefaultBigDecimal(settlementDetailObject.getBigDecimal("Amount"));
        BigDecimal servicefee = TripClassUtil.getDefaultBigDecimal(settlementDetailObject.getBigDecimal("Servicefee"));
        BigDecimal extraCharge = TripClassUtil.getDefaultBigDecimal(settlementDetailObject.getBigDecimal("ExtraCharge"));
        BigDecimal frontendServiceFee = TripClassUtil.getDefaultBigDecimal(settlementDetailObject.getBigDecimal("FrontendServiceFee"));
        BigDecimal expressFee = TripClassUtil.getDefaultBigDecimal(settlementDetailObject.getBigDecimal("ExpressFee"));
        // 个人费用
        BigDecimal settlementPersonAmt = TripClassUtil.getDefaultBigDecimal(orderDetailObject.getBigDecimal("SettlementPersonAmt"));

        // The room amount is Amount minus FrontendServiceFee minus ExpressFee plus
        // SettlementPersonAmt, rounded half-up to 2 places. For example, 500 - 10 - 0 + 50 gives
        // 540.00.
        hotelCheckingBillDetailModel.setRoomAmount(amount.subtract(frontendServiceFee).subtract(expressFee)
                .add(settlementPersonAmt).setScale(2, RoundingMode.HALF_UP));
        BigDecimal loanServiceFee = BigDecimal.ZERO;
        // 参数开启时计入还款手续费
        if (1 == paymentServiceFee) {
            loanServiceFee = TripDataDealUtils.getValue(settlementDetailObject, "LoanServiceFee", BigDecimal.ZERO, BigDecimal::new);
        }
        // 实付金额
        if ("Y".equals(settlementDetailObject.getOrDefault("PayType", "Y").toString())) {
            hotelCheckingBillDetailModel.setServiceFee(frontendServiceFee.add(servicefee).add(loanServiceFee).setScale(2, RoundingMode.HALF_UP));
            hotelCheckingBillDetailModel.setTotalAmount(amount.add(servicefee).add(extraCharge).add(loanServiceFee).setScale(2, RoundingMode.HALF_UP));
        } else if (null != settlementDetailObject && "X".equals(settlementDetailObject.getOrDefault("PayType", "").toString())) {
            hotelCheckingBillDetailModel.setServiceFee(frontendServiceFee.add(servicefee).add(loanServiceFee).setScale(2, RoundingMode.HALF_UP));
            hotelCheckingBillDetailModel.setTotalAmount(servicefee.add(extraCharge).add(loanServiceFee).setScale(2, RoundingMode.HALF_UP));
        } else {
            hotelCheckingBillDetailModel.setServiceFee(servicefee.setScale(2, RoundingMode.HALF_UP));
            hotelCheckingBillDetailModel.setTotalAmount(servicefee.setScale(2, RoundingMode.HALF_UP));
        }

        // 因私费
        hotelCheckingBillDetailModel.setPersonalFee(settlementPersonAmt);
        hotelCheckingBillDetailModel.setOrderNatrue(AbstractOrderModel.OrderNatrue.A);
        hotelCheckingBillDetailModel.setOrderType(AbstractOrderModel.OrderType.O);
        // orderNum 实际是 ordernumber
        hotelCheckingBillDetailModel.setOrderNum(settlementDetailObject.getOrDefault("OrderID", "").toString());
        // 订单状态
        String orderStatus = orderDetailObject.getOrDefault("OrderStatus", "Dealed").toString();
        hotelCheckingBillDetailModel.setOrderStatus(setOrderStatus(orderStatus));

        // 取 结算单类型作为产品类型，预付=Y,支付类型Y为预付,
        hotelCheckingBillDetailModel.setProductType(setProductType(settlementDetailObject.getOrDefault("PayType", "").toString()));
        hotelCheckingBillDetailModel.setSourceBookedId(orderDetailObject.getOrDefault("EmployeeID", "").toString());
        // 预定人名称
        hotelCheckingBillDetailModel.setBookedname(orderDetailObject.getOrDefault("EmployeeName", "").toString());
        // 酒店名称
        hotelCheckingBillDetailModel.setHotelName(hotelDetailObject.getOrDefault("HotelName", "").toString());
        //设置服务费结算类型
        hotelCheckingBillDetailModel.setServiceFeePaytype("1");
        //判断境内/外
        if (null != hotelDetailObject.getBoolean("IsDomestic") && hotelDetailObject.getBoolean("IsDomestic")) {
            hotelCheckingBillDetailModel.setOrderSort(AbstractCheckingBillDetailModel.OrderSort.A);
            hotelCheckingBillDetailModel.setOperationType(AbstractOrderModel.OperationType.A);
        } else {
            hotelCheckingBillDetailModel.setOrderSort(AbstractCheckingBillDetailModel.OrderSort.B);
            hotelCheckingBillDetailModel.setOperationType(AbstractOrderModel.OperationType.E);
        }

        // 入住日期
        hotelCheckingBillDetailModel.setCheckindate(TripCommonUtil.strToDate(orderDetailObject.getOrDefault("StartTime", "").toString(), "yyyy-MM-dd HH:mm:ss.SSS"));
        // 离店日期
        hotelCheckingBillDetailModel.setCheckoutdate(TripCommonUtil.strToDate(orderDetailObject.getOrDefault("EndTime", "").toString(), "yyyy-MM-dd HH:mm:ss.SSS"));
        // 房型
        hotelCheckingBillDetailModel.setRoomstylename(orderDetailObject.getOrDefault("RoomName", "").toString());
        // 间数
        hotelCheckingBillDetailModel.setRoomcount(orderDetailObject.getIntValue("RoomQuantity"));
        // 城市
        hotelCheckingBillDetailModel.setCityName(hotelDetailObject.getOrDefault("CityName", "").toString());
        hotelCheckingBillDetailModel.setPriceBillingType(CTripHotelUtil.dealInvoiceType(orderDetailObject));


        // 按入住人组装明细
        JSONArray travelers = orderDetailObject.getJSONArray("ClientDetailList");
        // A null traveler list is treated as empty, so the loop is skipped and the empty list is
        // returned.
        travelers = null == travelers ? new JSONArray() : travelers;
        int size = travelers.size();
        // 入住人名称
        String clientName = settlementDetailObject.getOrDefault("ClientName", "").toString();
        for (int j = 0; j < size; j++) {
            // breakFlag marks the matching traveler in non-split mode and makes the method return
            // right after that traveler. orginBreak records that the "-T1" copy was already added,
            // so the plain copy is not added as well.
            boolean breakFlag = false;
            boolean orginBreak = false;
            // Each traveler works on its own clone, so the template keeps the full undivided
            // amounts that the splitting below reads.
            HotelCheckingBillDetailModel checkingDetail = hotelCheckingBillDetailModel.clone();
            if (null == checkingDetail) {
                continue;
            }
            JSONObject traveler = travelers.getJSONObject(j);
            // A skipped null traveler still counts in size, so the other travelers are still
            // divided by the full list length.
            if (null == traveler) {
                continue;
            }
            // 员工编号
            checkingDetail.setSourcetravelerid(traveler.getOrDefault("EmployeeID", "").toString());
            String tmpClientName = traveler.getOrDefault("ClientName", "").toString();
            checkingDetail.setTravelername(tmpClientName);
            // 差旅拆分入住人的结算订单
            if (paramValue) {
                // With a single traveler, the order number and the full amounts are kept
                // unchanged.
                if (size > 1) {
                    checkingDetail.setOrderNum(hotelCheckingBillDetailModel.getOrderNum() + "-" + (j + 1));
                    // Each amount is divided with ROUND_DOWN, and the first traveler takes what is
                    // left over, so the parts always add up to the template amount. For example, a
                    // total of 100.00 over 3 travelers gives 33.33 each to travelers 2 and 3, and
                    // 100.00 - 66.66 = 33.34 to traveler 1.
                    BigDecimal amount_down = hotelCheckingBillDetailModel.getTotalAmount().divide(new BigDecimal(size), 2, BigDecimal.ROUND_DOWN);
                    BigDecimal service_down = hotelCheckingBillDetailModel.getServiceFee().divide(new BigDecimal(size), 2, BigDecimal.ROUND_DOWN);
                    BigDecimal room_down = hotelCheckingBillDetailModel.getRoomAmount().divide(new BigDecimal(size), 2, BigDecimal.ROUND_DOWN);
                    BigDecimal personal_down = hotelCheckingBillDetailModel.getPersonalFee().divide(new BigDecimal(size), 2, BigDecimal.ROUND_DOWN);
                    if (j == 0) {
                        BigDecimal amount_rest = hotelCheckingBillDetailModel.getTotalAmount().subtract(amount_down.multiply(new BigDecimal(size - 1)));
                        BigDecimal service_rest = hotelCheckingBillDetailModel.getServiceFee().subtract(service_down.multiply(new BigDecimal(size - 1)));
                        BigDecimal room_rest = hotelCheckingBillDetailModel.getRoomAmount().subtract(room_down.multiply(new BigDecimal(size - 1)));
                        BigDecimal personal_rest = hotelCheckingBillDetailModel.getPersonalFee().subtract(personal_down.multiply(new BigDecimal(size - 1)));
                        checkingDetail.setTotalAmount(amount_rest);
                        checkingDetail.setServiceFee(service_rest);
                        checkingDetail.setRoomAmount(room_rest);
                        checkingDetail.setPersonalFee(personal_rest);
                    } else {
                        checkingDetail.setTotalAmount(amount_down);
                        checkingDetail.setServiceFee(service_down);
                        checkingDetail.setRoomAmount(room_down);
                        checkingDetail.setPersonalFee(personal_down);
                    }
                }
            } else if (tmpClientName.equals(clientName)) {
                breakFlag = true;
                if (size > 1) {
                    checkingDetail.setOrderNum(hotelCheckingBillDetailModel.getOrderNum() + "-" + (j + 1));
                }
                BigDecimal amount_down = hotelCheckingBillDetailModel.getTotalAmount();
                BigDecimal service_down = hotelCheckingBillDetailModel.getServiceFee();
                BigDecimal room_down = hotelCheckingBillDetailModel.getRoomAmount();
                BigDecimal personal_down = hotelCheckingBillDetailModel.getPersonalFee();
                checkingDetail.setTotalAmount(amount_down);
                checkingDetail.setServiceFee(service_down);
                checkingDetail.setRoomAmount(room_down);
                checkingDetail.setPersonalFee(personal_down);
                // The traveler's own pre-approval number, when present, replaces the journey
                // number taken from the order.
                if (StringUtils.isNotBlank(traveler.getString("ClientPreApprovalNo"))) {
                    checkingDetail.setOaBillNum(traveler.getString("ClientPreApprovalNo"));
                }
                // A "R" detail is emitted only as a copy with order type T and the "-T1" suffix.
                // This branch adds it, and the else-branch below then skips the plain detail.
                if ("R".equals(settlementDetailObject.getOrDefault("DetailType", "").toString())) {
                    orginBreak = true;
                    HotelCheckingBillDetailModel rCheckingDetail = checkingDetail.clone();
                    rCheckingDetail.setOrderNum(checkingDetail.getOrderNum() + "-T1");
                    rCheckingDetail.setOrderStatus(setOrderStatus(orderStatus));
                    rCheckingDetail.setOrderType(AbstractOrderModel.OrderType.T);
                    Object actualDepartureTime = traveler.get("DepartureTime");
                    // DepartureTime is cast to String, so a non-string value would throw
                    // ClassCastException. A non-empty value replaces the check-in date and is
                    // parsed as year-month-day only.
                    if (null != actualDepartureTime && !((String)actualDepartureTime).isEmpty()) {
                        rCheckingDetail.setCheckindate(TripCommonUtil.strToDate((String) actualDepartureTime, "yyyy-MM-dd"));
                    }
                    details.add(rCheckingDetail);
                }
            }
            // In split mode, an "R" record adds only the "-T1" copy for each traveler and never
            // the plain detail.
            if ("R".equals(settlementDetailObject.getOrDefault("DetailType", "").toString()) && paramValue) {
                HotelCheckingBillDetailModel rCheckingDetail = checkingDetail.clone();
                rCheckingDetail.setOrderNum(checkingDetail.getOrderNum() + "-T1");
                rCheckingDetail.setOrderStatus(setOrderStatus(orderStatus));
                rCheckingDetail.setOrderType(AbstractOrderModel.OrderType.T);
                Object actualDepartureTime = traveler.get("DepartureTime");
                if (null != actualDepartureTime && !((String)actualDepartureTime).isEmpty()) {
                    rCheckingDetail.setCheckindate(TripCommonUtil.strToDate((String) actualDepartureTime, "yyyy-MM-dd"));
                }
                details.add(rCheckingDetail);
            } else {
                // In non-split mode, the plain detail is added only for the matched traveler, and
                // only when no "-T1" copy was already added for it.
                if (!paramValue && breakFlag && !orginBreak) {
                    details.add(checkingDetail);
                }
                if (paramValue) {
                    details.add(checkingDetail);
                }
            }
            // This stops at the first name match. If no traveler matches in non-split mode, the
            // loop finishes and the empty list is returned.
            if (breakFlag) {
                return details;
            }
        }

        return details;
    }

    /**
     * Maps the supplier order status text onto the model status. Wait, Submitted and UnSubmit map
     * to C, Cancelled maps to I, and Confirmed and Paid map to E. Dealed and any unknown text fall
     * through to G.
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
        }
        return HotelOrderModel.OrderStatus.G;
    }

    /**
     * Only "Y" gives product type A. Every other value, including an empty string, gives B.
     */
    private static AbstractOrderModel.ProductType setProductType(String productType) {
        if ("Y".equals(productType)) {
            return AbstractOrderModel.ProductType.A;
        }
        return AbstractOrderModel.ProductType.B;
    }
}
