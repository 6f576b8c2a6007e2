/*
 * Turns one supplier settlement record for a flight order, given as a fastjson object, into a
 * plane checking bill detail model. The convert method reads six nested sections of the record and
 * replaces each missing one with an empty object. It fills identity, date, route, price and fee
 * fields from them, then lets the detail type overwrite route data and the order type for rebooks
 * and refunds. Two settings read through TripSyncConfigUtil decide whether a loan service fee
 * enters the totals and where the coupon amount goes. Two private helpers strip a ticket number
 * prefix and map the numeric order type to a product type.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke.convert;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.PlaneCheckingBillDetailModel;
import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.TripClassUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.utils.TripDataDealUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Has no instance state; every method is static and works only on its arguments and configuration
 * reads.
 */
public class CTripPlaneCheckingDetailConvert {

    private static final Log logger = LogFactory.getLog(CTripPlaneCheckingDetailConvert.class);

    /**
     * Builds exactly one detail model per call and returns it in a new list, so the result always
     * has one entry. OrderSettlementList itself must not be null, because its sections are fetched
     * from it directly; missing sections and string fields fall back to empty objects or empty
     * strings. The order of steps matters: the fee totals read the loan fee, the coupon is applied
     * after the service fee sum, and the order number is built only after the detail-type switch
     * has settled the order type.
     */
    public static List<PlaneCheckingBillDetailModel> convert(JSONObject OrderSettlementList) throws CloneNotSupportedException {
        // A value of 1 makes the settlement LoanServiceFee count toward the total amount and the
        // service fee; any other value leaves loanServiceFee at zero.
        int paymentServiceFee = TripSyncConfigUtil.getIntValue("Ctrip_advance_payment_sevicefee", 0, Arrays.asList(0, 1));
        List<PlaneCheckingBillDetailModel> details = new ArrayList<>(4);
        // A single model is filled step by step, and later steps overwrite earlier values, such as
        // the ticket number, flight number and order type for rebook and refund records.
        PlaneCheckingBillDetailModel planeCheckingBillDetailModel = new PlaneCheckingBillDetailModel();

        // 1: coupon is added to the service fee, 0: coupon goes to the other amount
        int coupons_tax_deduction = TripSyncConfigUtil.getIntValue("coupons_tax_deduction", 0, Arrays.asList(0, 1));

        // Each section defaults to an empty object, so the getOrDefault, getIntValue and
        // getBigDecimal calls below never run on null; a missing section yields empty strings,
        // zero ints or null decimals.
        JSONObject flightOrderSettlementBaseInfo = OrderSettlementList.getJSONObject("OrderSettlementBaseInfo");
        flightOrderSettlementBaseInfo = flightOrderSettlementBaseInfo == null ? new JSONObject() : flightOrderSettlementBaseInfo;
        JSONObject flightOrderBaseInfo = OrderSettlementList.getJSONObject("OrderBaseInfo");
        flightOrderBaseInfo = flightOrderBaseInfo == null ? new JSONObject() : flightOrderBaseInfo;
        JSONObject flightOrderPassenger = OrderSettlementList.getJSONObject("OrderPassengerInfo");
        flightOrderPassenger = flightOrderPassenger == null ? new JSONObject() : flightOrderPassenger;

        JSONObject flightOrderRebookInfo = OrderSettlementList.getJSONObject("OrderRebookInfo");
        flightOrderRebookInfo = flightOrderRebookInfo == null ? new JSONObject() : flightOrderRebookInfo;
        JSONObject flightOrderRefundInfo = OrderSettlementList.getJSONObject("OrderRefundInfo");
        flightOrderRefundInfo = flightOrderRefundInfo == null ? new JSONObject() : flightOrderRefundInfo;
        JSONObject orderFlightInfo = OrderSettlementList.getJSONObject("OrderFlightInfo");
        orderFlightInfo = orderFlightInfo == null ? new JSONObject() : orderFlightInfo;

        // The itinerary print records listed here are searched at the end of the method to find
        // this passenger's print number and print time.
        JSONArray segmentPrintInfoList = orderFlightInfo.getJSONArray("SegmentPrintInfoList");
        segmentPrintInfoList = segmentPrintInfoList == null ? new JSONArray() : segmentPrintInfoList;
        String orderID = flightOrderSettlementBaseInfo.getOrDefault("OrderID", "").toString();
        // Kept raw here; the model gets the stripped form, and the segment print loop compares
        // the stripped form of this value.
        String ticketNo = flightOrderPassenger.getOrDefault("TicketNo", "").toString();
        planeCheckingBillDetailModel.setOaBillNum(flightOrderBaseInfo.getOrDefault("JourneyID", "").toString());
        planeCheckingBillDetailModel.setTicketNum(handelTicketNo(ticketNo));
        planeCheckingBillDetailModel.setParentordernum(orderID);
        // Defaults for an ordinary ticket; the detail-type switch below may replace both the order
        // type and the status.
        planeCheckingBillDetailModel.setOrderType(AbstractOrderModel.OrderType.O);
        planeCheckingBillDetailModel.setOrderStatus(PlaneOrderModel.OrderStatus.A);
        // fastjson's getIntValue returns 0 when AccountID is absent.
        planeCheckingBillDetailModel.setAccountID(flightOrderSettlementBaseInfo.getIntValue("AccountID"));
        planeCheckingBillDetailModel.setBatchno(flightOrderSettlementBaseInfo.getOrDefault("AccCheckBatchNo", "").toString());
        planeCheckingBillDetailModel.setSubBatchno(flightOrderSettlementBaseInfo.getOrDefault("SubAccCheckBatchNo", "").toString());
        // The creation time is the default happen date; it is replaced below only when the period
        // setting is off and the batch number ends in an eight-character date part.
        Date happenDate = TripCommonUtil.strToDate(flightOrderSettlementBaseInfo.getOrDefault("CreateTime", "").toString(), "yyyy-MM-dd HH:mm:ss.SSS");
        planeCheckingBillDetailModel.setHappendDate(happenDate);
        // take the happen date from the yyyyMMdd suffix of the batch number
        if (!TripSyncConfigUtil.getBoolean("ttrip_period_value", Boolean.TRUE)) {
            String accCheckBatchNo = flightOrderSettlementBaseInfo.getOrDefault("AccCheckBatchNo", "").toString();
            if (accCheckBatchNo.contains("_")) {
                // Takes the text after the last underscore, so a batch number with several
                // underscores uses only its final part; without an underscore the happen date is
                // not changed.
                String date = accCheckBatchNo.substring(accCheckBatchNo.lastIndexOf("_") + 1);
                if (date.length() == 8) {
                    Calendar cal = Calendar.getInstance();
                    // The eight characters split 4+2+2 into year, month and day, and one is
                    // subtracted from the month because Calendar months start at zero. Non-digit
                    // characters make parseInt throw NumberFormatException, which escapes convert.
                    cal.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1, Integer.parseInt(date.substring(6, 8)));
                    // Hour of day, minutes, seconds and milliseconds are cleared, so the happen
                    // date is midnight of the batch date.
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    planeCheckingBillDetailModel.setHappendDate(cal.getTime());
                }

            }
        }

        planeCheckingBillDetailModel.setServer(Supplier.XIECHENG.name());
        Date orderDate = TripCommonUtil.strToDate(flightOrderBaseInfo.getOrDefault("OrderDate", "").toString(), "yyyy-MM-dd HH:mm:ss.SSS");
        planeCheckingBillDetailModel.setOrderDate(orderDate);
        // FlightClass "I" selects order sort B and operation type D; any other value, including a
        // missing one, selects A and B.
        if ("I".equals(flightOrderBaseInfo.getOrDefault("FlightClass", "").toString())) {
            planeCheckingBillDetailModel.setOrderSort(AbstractCheckingBillDetailModel.OrderSort.B);
            planeCheckingBillDetailModel.setOperationType(AbstractOrderModel.OperationType.D);
        } else {
            planeCheckingBillDetailModel.setOrderSort(AbstractCheckingBillDetailModel.OrderSort.A);
            planeCheckingBillDetailModel.setOperationType(AbstractOrderModel.OperationType.B);
        }
        planeCheckingBillDetailModel.setOrderNatrue(AbstractOrderModel.OrderNatrue.A);
        // A numeric OrderType of 1 maps to product type A; everything else maps to B, including a
        // missing value read as 0.
        planeCheckingBillDetailModel.setProductType(setProductType(flightOrderSettlementBaseInfo.getIntValue("OrderType")));
        planeCheckingBillDetailModel.setSourceBookedId(flightOrderBaseInfo.getOrDefault("PreEmployeeID", "").toString());
        planeCheckingBillDetailModel.setBookedname(flightOrderBaseInfo.getOrDefault("Name", "").toString());
        // The passenger's own EmployeeID wins, and the order-level EmployeeID is used only when
        // the passenger value is blank.
        if (StringUtils.isNotBlank(flightOrderPassenger.getOrDefault("EmployeeID", "").toString())) {
            planeCheckingBillDetailModel.setSourceTravelerId(flightOrderPassenger.getOrDefault("EmployeeID", "").toString());
        } else {
            planeCheckingBillDetailModel.setSourceTravelerId(flightOrderBaseInfo.getOrDefault("EmployeeID", "").toString());
        }
        String travelername = flightOrderPassenger.getOrDefault("PassengerName", "").toString();
        planeCheckingBillDetailModel.setTravelername(travelername);

        // getIntValue yields 0 when OrderType is missing; neither branch below then runs, so the
        // total amount and personal fee stay unset.
        Integer orderType = flightOrderSettlementBaseInfo.getIntValue("OrderType");
        BigDecimal loanServiceFee = BigDecimal.ZERO;
        if (1 == paymentServiceFee) {
            loanServiceFee = TripDataDealUtils.getValue(flightOrderSettlementBaseInfo, "LoanServiceFee", BigDecimal.ZERO, BigDecimal::new);
        }
        // For order type 2 the total is only the post service fee plus the optional loan fee. For
        // example, PostServiceFee 20 and a loan fee of 5 give 25.00, and with
        // RealAmountWithPostServiceFee 100 the personal fee is 100 - 25 = 75.00.
        if (2 == orderType) {
            BigDecimal postServiceFee = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PostServiceFee"));
            postServiceFee = postServiceFee.add(loanServiceFee);
            planeCheckingBillDetailModel.setTotalAmount(postServiceFee.setScale(2, BigDecimal.ROUND_HALF_UP));
            BigDecimal personalfee = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("RealAmountWithPostServiceFee"));
            // personal fee = real amount with post service fee - post service fee
            planeCheckingBillDetailModel.setPersonalFee(personalfee.subtract(postServiceFee).setScale(2, BigDecimal.ROUND_HALF_UP));

            // Product type B is set explicitly here; it matches what setProductType already
            // returns for 2.
            planeCheckingBillDetailModel.setProductType(AbstractOrderModel.ProductType.B);
        } else if (1 == orderType) {
            // Amount and PostServiceFee each count as zero when missing. For example, Amount 500,
            // PostServiceFee 20 and no loan fee give a total of 520.00.
            BigDecimal amount = (TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("Amount")).add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PostServiceFee")))).add(loanServiceFee);
            planeCheckingBillDetailModel.setTotalAmount(amount.setScale(2, BigDecimal.ROUND_HALF_UP));

            // The personal fee sums eight personally paid parts, each counted as zero when
            // missing; ticket 100 and tax 10 with the rest absent give 110.00.
            BigDecimal personalPayTicketFee = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PersonalPayTicketFee"));
            BigDecimal personalPayOilFee = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PersonalPayOilFee"));
            BigDecimal personalPayBaseServiceFee = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PersonalPayBaseServiceFee"));
            BigDecimal personalPayRefundServiceFee = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PersonalPayRefundServiceFee"));
            BigDecimal personalPayTax = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PersonalPayTax"));
            BigDecimal rebookInsuranceFee = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("RebookInsuranceFee"));
            BigDecimal personalChannelFee = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PersonalChannelFee"));
            BigDecimal personalRebookFee = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PersonalRebookFee"));
            BigDecimal personalfee = personalPayTicketFee.add(personalPayOilFee).add(personalPayBaseServiceFee).add(personalPayRefundServiceFee).add(personalPayTax)
                    .add(rebookInsuranceFee).add(personalChannelFee).add(personalRebookFee);
            planeCheckingBillDetailModel.setPersonalFee(personalfee.setScale(2, BigDecimal.ROUND_HALF_UP));
        }

        // The service fee pay type is the fixed string "1" for every record this method builds.
        planeCheckingBillDetailModel.setServiceFeePaytype("1");
        planeCheckingBillDetailModel.setFlightNo(orderFlightInfo.getOrDefault("Flight", "").toString());
        planeCheckingBillDetailModel.setFromCityName(orderFlightInfo.getOrDefault("DCityName", "").toString());
        String toCityName = orderFlightInfo.getOrDefault("ACityName", "").toString();
        planeCheckingBillDetailModel.setToCityName(toCityName);
        // The ticket price is Price plus PriceDifferential, each counted as zero when absent.
        planeCheckingBillDetailModel.setTicketPrice(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("Price")).add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PriceDifferential"))));
        // PriceRate is multiplied by 100, so 0.85 becomes 85.00; a missing rate gives 0.
        planeCheckingBillDetailModel.setDiscount(TripClassUtil.getDefaultBigDecimal(orderFlightInfo.getBigDecimal("PriceRate")).multiply(new BigDecimal(100)));
        planeCheckingBillDetailModel.setAirportPrice(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("Tax")));
        planeCheckingBillDetailModel.setFuelPrice(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("OilFee")));
        planeCheckingBillDetailModel.setRefundAmount(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("Refund")));
        planeCheckingBillDetailModel.setAssuranceAmount(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("InsuranceFee")));
        // Sums seven settlement fee fields, PostServiceFee among them, plus the loan fee when it
        // is enabled. Unlike the total amount and personal fee, this sum is not rounded to two
        // places.
        planeCheckingBillDetailModel.setServiceFee(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("ServiceFee"))
                .add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("RefundServiceFee")))
                .add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("ReBookingServiceFee")))
                .add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("ItineraryFee")))
                .add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("ServicePackagePrice")))
                .add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PostServiceFee")))
                .add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("SendTicketFee")))
                .add(loanServiceFee));
        planeCheckingBillDetailModel.setCabin(orderFlightInfo.getOrDefault("ClassName", "").toString());
        planeCheckingBillDetailModel.setCabinClass(orderFlightInfo.getOrDefault("SubClass", "").toString());
        planeCheckingBillDetailModel.setAirlineName(orderFlightInfo.getOrDefault("AirLineName", "").toString());
        planeCheckingBillDetailModel.setTakeOffTime(TripCommonUtil.strToDate(orderFlightInfo.getOrDefault("TakeOffTime", "").toString(), "yyyy-MM-dd HH:mm:ss.SSS"));
        planeCheckingBillDetailModel.setLandingtime(TripCommonUtil.strToDate(orderFlightInfo.getOrDefault("ArrivalTime", "").toString(), "yyyy-MM-dd HH:mm:ss.SSS"));
        // Built before the switch from the order id, passenger name and arrival city, so a
        // rebook's new passenger name or arrival city does not reach the order number.
        String orderNumNotype = CorpSync.splicOrderNumNotype(orderID, travelername, toCityName);
        String orderDetailType = flightOrderSettlementBaseInfo.getOrDefault("OrderDetailType", "").toString();
        
        // A missing Coupon counts as zero. When it is added to the service fee, the other amount
        // is not set anywhere in this method.
        BigDecimal coupon = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("Coupon"));
        if (coupons_tax_deduction == 1) {
           planeCheckingBillDetailModel.setServiceFee(planeCheckingBillDetailModel.getServiceFee().add(coupon));
        } else {
          planeCheckingBillDetailModel.setOtherAmount(coupon);
        }
        
        // Only the four listed detail-type texts change the model; any other text, including the
        // empty default, keeps order type O and status A.
        switch (orderDetailType) {
            case "\u6539\u7b7e":// rebook
                // Replaces the ticket, flight, passenger, route, cabin, airline and times with the
                // rebooked flight's values. The times come from getDate on the rebook section, not
                // from the fixed pattern used for the original flight.
                if (flightOrderRebookInfo != null) {

                    planeCheckingBillDetailModel.setTicketNum(handelTicketNo(flightOrderRebookInfo.getOrDefault("TicketNo", "").toString()));
                    planeCheckingBillDetailModel.setFlightNo(flightOrderRebookInfo.getOrDefault("ExchangeFlight", "").toString());
                    travelername = flightOrderRebookInfo.getOrDefault("PassengerName", "").toString();
                    planeCheckingBillDetailModel.setTravelername(travelername);
                    planeCheckingBillDetailModel.setFromCityName(flightOrderRebookInfo.getOrDefault("DCityName", "").toString());
                    toCityName = flightOrderRebookInfo.getOrDefault("ACityName", "").toString();
                    planeCheckingBillDetailModel.setToCityName(toCityName);
                    planeCheckingBillDetailModel.setCabin(flightOrderRebookInfo.getOrDefault("CClass", "").toString());
                    planeCheckingBillDetailModel.setCabinClass(flightOrderRebookInfo.getOrDefault("CClassName", "").toString());
                    planeCheckingBillDetailModel.setAirlineName(flightOrderRebookInfo.getOrDefault("RebookAirLineName", "").toString());
                    planeCheckingBillDetailModel.setTakeOffTime(flightOrderRebookInfo.getDate("RebookTakeOffTime"));

                    planeCheckingBillDetailModel.setLandingtime(flightOrderRebookInfo.getDate("RebookArrivalTime"));
                }
                planeCheckingBillDetailModel.setOrderType(AbstractOrderModel.OrderType.G);
                planeCheckingBillDetailModel.setOrderStatus(PlaneOrderModel.OrderStatus.C);
                break;
            case "\u9000\u7968":// refund
                if (flightOrderRefundInfo != null) {
                    // Only the ticket number and flight number come from the refund section; the
                    // route, cabin and times stay those of the original flight.
                    planeCheckingBillDetailModel.setTicketNum(handelTicketNo(flightOrderRefundInfo.getOrDefault("TicketNo", "").toString()));
                    planeCheckingBillDetailModel.setFlightNo(flightOrderRefundInfo.getOrDefault("Flight", "").toString());
                }
                planeCheckingBillDetailModel.setOrderType(AbstractOrderModel.OrderType.T);
                planeCheckingBillDetailModel.setOrderStatus(PlaneOrderModel.OrderStatus.E);
                break;
            case "\u53d6\u6d88":// cancel
                // Cancel and adjustment records change only the order type, so their status stays
                // A.
                planeCheckingBillDetailModel.setOrderType(AbstractOrderModel.OrderType.Q);
                break;
            case "\u8c03\u6574":// adjustment
                planeCheckingBillDetailModel.setOrderType(AbstractOrderModel.OrderType.Z);
                break;
            default:
                break;
        }
        // The endorsement amount is DateChangeFee plus TaxFeeDifferential, each counted as zero
        // when absent, and it is set for every detail type.
        planeCheckingBillDetailModel.setEndorsementAmount(
                (TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("DateChangeFee"))).add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("TaxFeeDifferential"))));
        // Must run after the switch because the suffix is the key of the final order type; a
        // rebook and a refund of the same order therefore get different order numbers.
        planeCheckingBillDetailModel.setOrderNum(orderNumNotype + "-" + planeCheckingBillDetailModel.getOrderType().getKey());
        if (segmentPrintInfoList != null) {
            // Every segment whose stripped ticket number equals the stripped passenger TicketNo sets
            // the itinerary number and date. When several segments match, the last match wins;
            // with no match, both stay unset.
            for (int j = 0; j < segmentPrintInfoList.size(); j++) {
                JSONObject segmentPrintInfo = segmentPrintInfoList.getJSONObject(j);
                if (segmentPrintInfo != null) {
                    String segmentTicketNo = handelTicketNo(segmentPrintInfo.getOrDefault("TicketNo", "").toString());
                    if (StringUtils.equals(handelTicketNo(ticketNo), segmentTicketNo)) {
                        String printNo = segmentPrintInfo.getOrDefault("PrintNo", "").toString();
                        if (printNo != null)
                            planeCheckingBillDetailModel.setItinerarynum(printNo);
                        // A missing PrintTime reaches TripCommonUtil.convertToDate as an empty
                        // string.
                        String printTime = segmentPrintInfo.getOrDefault("PrintTime", "").toString();
                        if (printTime != null)
                            planeCheckingBillDetailModel.setItinerarydate(TripCommonUtil.convertToDate(segmentPrintInfo.getOrDefault("PrintTime", "").toString()));
                    }
                }
            }
        }
        details.add(planeCheckingBillDetailModel);
        return details;
    }

    /**
     * Drops everything up to and including the first hyphen, so "781-1234567890" gives
     * "1234567890" and "a-b-c" gives "b-c". A value with no hyphen, or null, is returned
     * unchanged.
     */
    private static String handelTicketNo(String ticketNo) {
        if (ticketNo != null && ticketNo.contains("-")) {
            ticketNo = ticketNo.substring(ticketNo.indexOf("-") + 1, ticketNo.length());
            return ticketNo;
        }
        return ticketNo;
    }

    /**
     * Maps the settlement OrderType code to a product type: 1 gives A, and every other value,
     * including 0 and negative codes, gives B.
     */
    private static AbstractOrderModel.ProductType setProductType(int productType) {
        if (1 == productType) {
            return AbstractOrderModel.ProductType.A;
        } else {
            return AbstractOrderModel.ProductType.B;
        }
    }
}
