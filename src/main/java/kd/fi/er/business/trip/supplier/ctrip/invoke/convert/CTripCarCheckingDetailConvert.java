/*
 * Turns one Ctrip settlement detail JSON object for a car-type product into a list holding at most
 * one VehicleCheckingBillDetailModel. convert reads the SettlementBaseInfo block and the
 * OrderDetail sub-blocks, and swaps any missing block for an empty JSONObject so that later
 * lookups fall back to their defaults. It fills in order identity and dates, then the route and
 * vendor fields from QuickProductInfo and/or CHProductInfo. Last, it works out the amounts by the
 * SelType code, together with the advance-payment service-fee switch read from configuration. The
 * class holds no state, and setCarProductType is its only helper, which maps SelType to a product
 * type.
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
import kd.fi.er.business.trip.model.VehicleCheckingBillDetailModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripClassUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.utils.TripDataDealUtils;

/**
 * 携程公共业务，仅用于租车、网约车、货车类型，用于获取对账明细数据，创建订单主体类。
 */
public class CTripCarCheckingDetailConvert {

    /**
     * Returns an empty list unless ProductType is 4 or 2, and otherwise a list with exactly one
     * model; a null argument fails with a NullPointerException on the first lookup.
     */
    public static List<VehicleCheckingBillDetailModel> convert(JSONObject settlementInfoDetailObject) {
        // 预付服务费
        int paymentServiceFee = TripSyncConfigUtil.getIntValue("Ctrip_advance_payment_sevicefee", 0, Arrays.asList(0,1));

        // The capacity of 4 is only an initial size, because this method adds at most one element.
        List<VehicleCheckingBillDetailModel> detailsList = new ArrayList<>(4);
        VehicleCheckingBillDetailModel vehicleCheckingBillDetailModel = new VehicleCheckingBillDetailModel();

        JSONObject settlementBaseInfo = settlementInfoDetailObject.getJSONObject("SettlementBaseInfo");
        // With the empty-object fallback, a missing SettlementBaseInfo makes fastjson's
        // getIntValue return 0 for ProductType, so the input falls outside 4/2 and yields an empty
        // list.
        settlementBaseInfo = (null == settlementBaseInfo) ? new JSONObject() : settlementBaseInfo;
        int productType = settlementBaseInfo.getIntValue("ProductType");

        // 仅处理产品类型为4或2的结算明细，其余返回空列表
        if (productType == 4 || productType == 2) {

            JSONObject orderDetail = settlementInfoDetailObject.getJSONObject("OrderDetail");
            orderDetail = (null == orderDetail) ? new JSONObject() : orderDetail;

            JSONObject carOrderBaseInfo = orderDetail.getJSONObject("OrderBaseInfo");
            carOrderBaseInfo = (null == carOrderBaseInfo) ? new JSONObject() : carOrderBaseInfo;

            JSONObject carOrderCorpInfo = orderDetail.getJSONObject("CorpInfo");
            carOrderCorpInfo = (null == carOrderCorpInfo) ? new JSONObject() : carOrderCorpInfo;

            JSONObject carOrderQuickProductInfo = orderDetail.getJSONObject("QuickProductInfo");
            carOrderQuickProductInfo = (null == carOrderQuickProductInfo) ? new JSONObject() : carOrderQuickProductInfo;

            JSONObject chProductInfo = orderDetail.getJSONObject("CHProductInfo");
            chProductInfo = (null == chProductInfo) ? new JSONObject() : chProductInfo;

            vehicleCheckingBillDetailModel.setServer(Supplier.XIECHENG.name());
            vehicleCheckingBillDetailModel.setAccountID(carOrderCorpInfo.getIntValue("AccountId"));
            // This OaBillNum is overwritten further down by CorpInfo's JouneryId, so the stored
            // value always comes from that later field.
            vehicleCheckingBillDetailModel.setOaBillNum(carOrderBaseInfo.getOrDefault("CorpTravelEndorsementId", "").toString());
            vehicleCheckingBillDetailModel.setOperationType(AbstractOrderModel.OperationType.C);
            vehicleCheckingBillDetailModel.setOrderstatus(carOrderBaseInfo.getOrDefault("OrderStatus", "").toString());
            String createTimeStr = settlementBaseInfo.getOrDefault("CreateTime", "").toString();
            // Settlement times use the pattern without milliseconds, while the product-info times
            // below are parsed with a ".SSS" suffix.
            Date createTime = TripCommonUtil.strToDate(createTimeStr, "yyyy-MM-dd HH:mm:ss");//创建时间
            String orderDateStr = carOrderBaseInfo.getOrDefault("OrderDate", "").toString();
            Date orderDate = TripCommonUtil.strToDate(orderDateStr, "yyyy-MM-dd HH:mm:ss");//订单日期
            // HappendDate defaults to the settlement create time; when the switch below is off,
            // the date in the batch number may replace it.
            vehicleCheckingBillDetailModel.setHappendDate(createTime);
            /* 飞猪携程使用期间转真实时间开关*/
            Boolean experimentBoolan = TripSyncConfigUtil.getBoolean("ttrip_period_value", Boolean.TRUE);
            // The config value defaults to TRUE, so the batch-number date is used only when the
            // switch is explicitly turned off.
            if (!experimentBoolan) {
                String batchNo = settlementBaseInfo.getOrDefault("BatchNo", "").toString();//批次号
                if (batchNo.contains("_")) {
                    // Takes the text after the last underscore and uses it only when it is exactly
                    // eight characters, read as yyyyMMdd; non-digit characters there make
                    // Integer.parseInt throw NumberFormatException.
                    String date = batchNo.substring(batchNo.lastIndexOf("_") + 1);
                    if (date.length() == 8) {
                        Calendar cal = Calendar.getInstance();
                        // The month is reduced by one because Calendar months are zero-based; a
                        // suffix with month digits "01" becomes Calendar.JANUARY.
                        cal.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1, Integer.parseInt(date.substring(6, 8)));
                        // The time fields are cleared so the date falls at midnight in the default
                        // time zone; without this, the fields would keep the current clock time
                        // from Calendar.getInstance.
                        cal.set(Calendar.HOUR_OF_DAY,0);
                        cal.set(Calendar.MINUTE,0);
                        cal.set(Calendar.SECOND,0);
                        cal.set(Calendar.MILLISECOND,0);
                        vehicleCheckingBillDetailModel.setHappendDate(cal.getTime());
                    }
                }
            }
            vehicleCheckingBillDetailModel.setOrderDate(orderDate);
            vehicleCheckingBillDetailModel.setOrderNatrue(AbstractOrderModel.OrderNatrue.A);
            vehicleCheckingBillDetailModel.setOrderSort(AbstractCheckingBillDetailModel.OrderSort.A);
            vehicleCheckingBillDetailModel.setOrderNum(carOrderBaseInfo.getOrDefault("OrderID", "").toString());
            // OrderID fills both the order number and the parent order number, so every row is its
            // own parent.
            vehicleCheckingBillDetailModel.setParentordernum(carOrderBaseInfo.getOrDefault("OrderID", "").toString());
            vehicleCheckingBillDetailModel.setOrderType(AbstractOrderModel.OrderType.O);
            // A missing SelType falls back to "A", which setCarProductType maps to ProductType.B;
            // the "N" branch below sets B again explicitly.
            vehicleCheckingBillDetailModel.setProductType(setCarProductType(settlementBaseInfo.getOrDefault("SelType", "A").toString()));
            vehicleCheckingBillDetailModel.setBatchno(settlementBaseInfo.getOrDefault("BatchNo", "").toString());
            vehicleCheckingBillDetailModel.setSubBatchno(settlementBaseInfo.getOrDefault("SubAccCheckBatchNo", "").toString());
            vehicleCheckingBillDetailModel.setSourceBookedId(carOrderBaseInfo.getOrDefault("PreEmployeeID", "").toString());//订票人ID
            // PreEmployeeID fills both the booker id and the passenger id.
            vehicleCheckingBillDetailModel.setPasseger(carOrderBaseInfo.getOrDefault("PreEmployeeID", "").toString());//乘客id

            // QuickProductInfo covers the rental and ride-hailing orders; when both it and
            // CHProductInfo are present, the truck block that follows overwrites city, addresses,
            // use time, distance and vendor.
            if (!carOrderQuickProductInfo.isEmpty()) {
                // 解析租车、网约车订单
                vehicleCheckingBillDetailModel.setCityName(carOrderQuickProductInfo.getOrDefault("DepartureCityName", "").toString());
                vehicleCheckingBillDetailModel.setDepartAddress(carOrderQuickProductInfo.getOrDefault("DepartureAddressDetail", "").toString());
                vehicleCheckingBillDetailModel.setArriveAddress(carOrderQuickProductInfo.getOrDefault("ArrivalAddressDetail", "").toString());
                String serviceBeginTimeStr = carOrderQuickProductInfo.getOrDefault("ServiceBeginTime", "").toString();//订单占用开始时间
                String serviceEndTimeStr = carOrderQuickProductInfo.getOrDefault("ServiceEndTime", "").toString();//订单占用结束时间
                String useTimeStr = carOrderQuickProductInfo.getOrDefault("UseTime", "").toString();//使用开始时间
                vehicleCheckingBillDetailModel.setDistance(carOrderQuickProductInfo.getOrDefault("NormalDistance", "").toString());
                // Only UseTime and the service begin/end times are parsed here, all with
                // millisecond precision.
                Date useTime = TripCommonUtil.strToDate(useTimeStr, "yyyy-MM-dd HH:mm:ss.SSS");
                vehicleCheckingBillDetailModel.setUseTime(useTime);//使用开始时间
                Date serviceBeginTime = TripCommonUtil.strToDate(serviceBeginTimeStr, "yyyy-MM-dd HH:mm:ss.SSS");
                Date serviceEndTime = TripCommonUtil.strToDate(serviceEndTimeStr, "yyyy-MM-dd HH:mm:ss.SSS");
                vehicleCheckingBillDetailModel.setServiceBeginTime(serviceBeginTime);//订单占用开始时间
                vehicleCheckingBillDetailModel.setServiceEndTime(serviceEndTime);//订单占用结束时间
                vehicleCheckingBillDetailModel.setVendorname(carOrderQuickProductInfo.getOrDefault("VendorName", "").toString());//供应商
            }
            if (!chProductInfo.isEmpty()) {
                // 解析货车订单
                vehicleCheckingBillDetailModel.setCityName(chProductInfo.getOrDefault("DepartureCityName", "").toString());
                // Truck orders take their addresses from Start/EndAddressDetail rather than the
                // Departure/Arrival keys used for the quick-product block.
                vehicleCheckingBillDetailModel.setDepartAddress(chProductInfo.getOrDefault("StartAddressDetail", "").toString());
                vehicleCheckingBillDetailModel.setArriveAddress(chProductInfo.getOrDefault("EndAddressDetail", "").toString());

                String useTimeStr = chProductInfo.getOrDefault("UseDate", "").toString();//使用开始时间

                // Truck rows always carry distance "0", because no distance is read from
                // CHProductInfo.
                vehicleCheckingBillDetailModel.setDistance("0");
                Date useTime = TripCommonUtil.strToDate(useTimeStr, "yyyy-MM-dd HH:mm:ss.SSS");
                vehicleCheckingBillDetailModel.setUseTime(useTime);//使用开始时间
                // The raw numeric ProductType is stored as text, so 4 becomes "4".
                vehicleCheckingBillDetailModel.setVehicleProductType(productType + "");
                vehicleCheckingBillDetailModel.setVendorname(chProductInfo.getOrDefault("VendorName", "").toString());//供应商
            }

            vehicleCheckingBillDetailModel.setOaBillNum(carOrderCorpInfo.getOrDefault("JouneryId", "").toString());
            vehicleCheckingBillDetailModel.setBookedname(carOrderBaseInfo.getOrDefault("UserName", "").toString());
            vehicleCheckingBillDetailModel.setPassegerName(carOrderBaseInfo.getOrDefault("UserName", "").toString());
            BigDecimal amount = TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("RealAmountHasPost"));
            // LoanServiceFee falls back to BigDecimal.ZERO; how it is split between the total and
            // the service fee depends on SelType and the advance-payment switch.
            BigDecimal loanServiceFee = TripDataDealUtils.getValue(settlementBaseInfo, "LoanServiceFee", BigDecimal.ZERO, BigDecimal::new);
            // Starts equal to the loan fee; the branches below decide whether the fee lands in the
            // service fee, the total, both, or neither.
            BigDecimal serviceLoanServiceFee = loanServiceFee;
            // Rental: with switch 0 the fee is subtracted from the total and left out of the
            // service fee, and with any other value the total is unchanged and the fee is added to
            // the service fee. Example: RealAmountHasPost 100 and LoanServiceFee 5 give a total of
            // 95.00 under 0 and 100.00 otherwise.
            if ("M".equals(settlementBaseInfo.getOrDefault("SelType", "").toString())) {
                // 租车
                if(0 == paymentServiceFee){
                    loanServiceFee = loanServiceFee.negate();
                    serviceLoanServiceFee = BigDecimal.ZERO;
                }else{
                    loanServiceFee = BigDecimal.ZERO;
                }
                vehicleCheckingBillDetailModel.setTotalAmount(amount.add(loanServiceFee).setScale(2, BigDecimal.ROUND_HALF_UP));
                // Unlike the other amounts, the service fee is not rescaled here, so it keeps the
                // scale of its parts.
                vehicleCheckingBillDetailModel.setServiceFee(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("ServerFee"))
                        .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("PostServiceFee")))
                        .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("ExpressFee")))
                        .add(serviceLoanServiceFee));
                // The deal amount adds ServerFee, ExpressFee and PostServiceFee on top of the base
                // and tax amounts, so these fees count in both the deal amount and the service
                // fee.
                vehicleCheckingBillDetailModel.setDealAmount(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("Amount"))
                        .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("CarValueAddFee")))
                        .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("CarAddTaxAmount")))
                        .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("PenaltyFee")))
                        .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("ServerFee")))
                        .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("ExpressFee")))
                        .add(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("PostServiceFee")))
                        .setScale(2, BigDecimal.ROUND_HALF_UP));
                BigDecimal personAmount = TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("PersonAmount"));
                vehicleCheckingBillDetailModel.setPersonalFee(personAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
            } else if ("N".equals(settlementBaseInfo.getOrDefault("SelType", "").toString())) {
                // 网约车
                if(0 == paymentServiceFee){
                    // Ride-hailing: with switch 0 the loan fee is dropped from both total and
                    // service fee; with any other value it is added to both.
                    loanServiceFee = BigDecimal.ZERO;
                    serviceLoanServiceFee = BigDecimal.ZERO;
                }
                BigDecimal personAmount = TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("PostServiceFee"));
                BigDecimal CarAddTaxAmount = TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("CarAddTaxAmount"));
                // Example with PostServiceFee 30, CarAddTaxAmount 2, LoanServiceFee 1 and
                // RealAmountHasPost 40: switch 1 gives total 33.00, personal 7.00, service fee
                // 31.00 and deal 30.00; switch 0 gives total 32.00, personal 8.00 and service fee
                // 30.00.
                BigDecimal TotalAmount = personAmount.add(CarAddTaxAmount).add(loanServiceFee);
                vehicleCheckingBillDetailModel.setTotalAmount(TotalAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
                BigDecimal realAmountHasPost = TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("RealAmountHasPost"));
                // The personal fee is RealAmountHasPost minus the unrounded total, and it goes
                // negative when the total is larger.
                vehicleCheckingBillDetailModel.setPersonalFee(realAmountHasPost.subtract(TotalAmount).setScale(2, BigDecimal.ROUND_HALF_UP));
                vehicleCheckingBillDetailModel.setServiceFee(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("PostServiceFee"))
                        .add(serviceLoanServiceFee).setScale(2, BigDecimal.ROUND_HALF_UP));
                vehicleCheckingBillDetailModel.setDealAmount(TripClassUtil.getDefaultBigDecimal(settlementBaseInfo.getBigDecimal("PostServiceFee"))
                        .setScale(2, BigDecimal.ROUND_HALF_UP));
                // Overrides the product type set from SelType earlier, so ride-hailing rows are
                // always B; SelType values other than M and N get no amount fields set at all.
                vehicleCheckingBillDetailModel.setProductType(AbstractOrderModel.ProductType.B);//网约车订单，产品类型为B
            }

            // Every row gets service-fee pay type "1", whatever the branch.
            vehicleCheckingBillDetailModel.setServiceFeePaytype("1");
            detailsList.add(vehicleCheckingBillDetailModel);

        }

        return detailsList;
    }

    /**
     * Maps SelType "M" to ProductType.A and every other value, including null-free defaults such
     * as "A" or "N", to ProductType.B.
     */
    private static AbstractOrderModel.ProductType setCarProductType(String productType) {
        if ("M".equals(productType)) {
            return AbstractOrderModel.ProductType.A;
        }
        return AbstractOrderModel.ProductType.B;
    }
}
