/*
 * Turns fields of a travel supplier's settlement JSON into values for expense checking bills:
 * order numbers, amounts, order and ticket statuses, the matched traveler, dates, checking numbers
 * and billing periods. Each public method gets a params map. That map carries the mapped value in
 * "jsonvalue", its full dotted path in "trueJsonField", the raw record in "originJson", and for
 * some methods "billfield", "pkey", "lastkey" and the target "dynamicObject". Sibling values are
 * reached by rewriting segment names in that path and reading the parsed record through
 * JsonPathResolver. The parsed record and the advance-payment switch are cached per request trace
 * id in ActionLocalCache, so one record is converted only once. Money results pass through
 * jsonValueToBigDecimal and are rounded to two decimals, HALF_UP.
 */
package kd.fi.er.business.trip.v2.plugin.tripbiz;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.formula.FormulaEngine;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.HotelOrderModel;
import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripPropMapping;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.plugin.UserPlugin;
import kd.fi.er.business.trip.v2.utils.JsonPathResolver;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.JsonHelper;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no fields, so the methods share state only through ActionLocalCache; each reads what it
 * needs from the params map it is given.
 */
public class TripBizOrderAndCheckingPlugin {

    /**
     * 设置住宿订单号
     ***/
    public Object getHotelOrderNum(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        // 缓存本次请求的json结构化对象
        JSONObject jsonObject = (JSONObject) ActionLocalCache.get().get("kd.fi.er.business.trip.v2.plugin.tripbiz.TripBizOrderAndCheckingPlugin", RequestContext.get().getTraceId() + "hotelJson", () -> {
            // The supplier only runs when nothing is cached yet; it converts the raw originJson
            // map into a JSONObject. getRoomAmount and getHotelServiceFeeOrTotalAmount use this
            // same region and key, so all hotel methods reuse one parsed object per trace.
            final Map<String, Object> originJson = (Map<String, Object>) params.get("originJson");
            return JsonHelper.newConvertMapToJson(originJson);
        });
        // trueJsonField is the full path of the OrderID leaf being mapped. String.replace swaps
        // every occurrence of the search text, so each derived path keeps the same array indexes
        // and reaches siblings of the same row.
        final String jsonField = (String) params.get("trueJsonField");
        // For example "List.[0].SettlementDetail.OrderID" becomes
        // "List.[0].SettlementDetail.RecordId".
        String jsonRecordID = jsonField.replace("OrderID", "RecordId");
        String jsonDetailType = jsonField.replace("OrderID", "DetailType");
        String jsonClientName = jsonField.replace("SettlementDetail.OrderID", "SettlementDetail.ClientName");
        // The city sits in the HotelDetail block next to SettlementDetail, so the block name is
        // swapped along with the leaf.
        String jsonCityName = jsonField.replace("SettlementDetail.OrderID", "HotelDetail.CityName");
        Object recordID = JsonPathResolver.getByPath(jsonObject, jsonRecordID);
        Object clientName = JsonPathResolver.getByPath(jsonObject, jsonClientName);
        Object cityName = JsonPathResolver.getByPath(jsonObject, jsonCityName);
        Object detailType = JsonPathResolver.getByPath(jsonObject, jsonDetailType);
        // The order type stays "O" unless DetailType is exactly "R", which gives "T"; a missing
        // DetailType keeps "O".
        String orderType = "O";
        if (Objects.nonNull(detailType)) {
            if ("R".equals(detailType.toString())) {
                orderType = "T";
            }
        }
        // Only the last six characters of the record id are kept, so "12345678" becomes "345678",
        // while shorter ids stay whole. With jsonvalue "1001", client "N" and city "C", the result
        // is "1001-N-C-O-345678". A missing part prints as "null".
        if (Objects.nonNull(recordID)) {
            if (recordID.toString().length() > 6) {
                recordID = recordID.toString().substring(recordID.toString().length() - 6);
            }
        }
        // jsonvalue-clientName-cityName-orderType-12345612
        return params.get("jsonvalue") + "-" + clientName + "-" + cityName + "-" + orderType + "-" + recordID;
    }

    /**
     * 设置火车票票订单号
     ***/
    public Object getTrainOrderNum(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {

        // Uses the same region and key as getTrainServiceFeeOrTotalAmount, so the train methods
        // share one parsed record per trace.
        JSONObject jsonObject = (JSONObject) ActionLocalCache.get().get("kd.fi.er.business.trip.v2.plugin.tripbiz.TripBizOrderAndCheckingPlugin.getTrainOrderNum", RequestContext.get().getTraceId() + "trainJson", () -> {
            final Map<String, Object> originJson = (Map<String, Object>) params.get("originJson");
            return JsonHelper.newConvertMapToJson(originJson);
        });
        final String jsonField = (String) params.get("trueJsonField");
        String jsonRecordID = jsonField.replace("OrderID", "RecordID");
        // Passenger name and detail type come from the same TrainSettlementDetail row, while the
        // arrival city comes from the parallel TrainSettlementTicket block.
        String jsonClientName = jsonField.replace("TrainSettlementDetail.OrderID", "TrainSettlementDetail.PassengerName");
        String jsonCityName = jsonField.replace("TrainSettlementDetail.OrderID", "TrainSettlementTicket.ArrivalCityName");
        // Unlike the hotel number, the detail type goes into the number as it is, with no mapping
        // to a letter.
        String jsonDetailType = jsonField.replace("TrainSettlementDetail.OrderID", "TrainSettlementDetail.DetailType");
        Object recordID = JsonPathResolver.getByPath(jsonObject, jsonRecordID);
        Object clientName = JsonPathResolver.getByPath(jsonObject, jsonClientName);
        Object cityName = JsonPathResolver.getByPath(jsonObject, jsonCityName);
        Object detailType = JsonPathResolver.getByPath(jsonObject, jsonDetailType);
        // Same six-character tail rule as the hotel number: "ABC9876543" becomes "876543".
        if (Objects.nonNull(recordID)) {
            if (recordID.toString().length() > 6) {
                recordID = recordID.toString().substring(recordID.toString().length() - 6);
            }
        }
        // jsonvalue-clientName-cityName-detailType-12345612
        return params.get("jsonvalue") + "-" + clientName + "-" + cityName + "-" + detailType + "-" + recordID;
    }

    /**
     * 设置飞机单号
     */
    public Object getPlaneOrderNum(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {

        // Caches the parsed plane record under its own region with the trace-scoped "planeJson"
        // key.
        JSONObject jsonObject = (JSONObject) ActionLocalCache.get().get("kd.fi.er.business.trip.v2.plugin.tripbiz.TripBizOrderAndCheckingPlugin.getPlaneOrderNum", RequestContext.get().getTraceId() + "planeJson", () -> {
            final Map<String, Object> originJson = (Map<String, Object>) params.get("originJson");
            return JsonHelper.newConvertMapToJson(originJson);
        });
        final String jsonField = (String) params.get("trueJsonField");
        // Only the OrderID leaf changes here, so the record id is read from the same
        // OrderSettlementBaseInfo row as NewRecordId.
        String jsonRecordID = jsonField.replace("OrderID", "NewRecordId");
        String jsonClientName = jsonField.replace("OrderSettlementBaseInfo.OrderID", "OrderPassengerInfo.PassengerName");
        String jsonCityName = jsonField.replace("OrderSettlementBaseInfo.OrderID", "OrderFlightInfo.ACityName");
        Object recordID = JsonPathResolver.getByPath(jsonObject, jsonRecordID);
        Object clientName = JsonPathResolver.getByPath(jsonObject, jsonClientName);
        Object cityName = JsonPathResolver.getByPath(jsonObject, jsonCityName);
        if (Objects.nonNull(recordID)) {
            if (recordID.toString().length() > 6) {
                recordID = recordID.toString().substring(recordID.toString().length() - 6);
            }
        }
        // 设置单据类型
        final String pkey = params.get("pkey").toString();
        // Both pkey and lastkey must be present in params, since toString is called on them; they
        // are passed to JsonHelper.getJkey to build flat keys.
        final String orderType = params.get("lastkey").toString();
        // A nested spreadsheet-style IF maps OrderDetailType to one letter: 改签 or Exchange gives
        // G, 退票 or Refund gives T, 取消 or Cancelled gives Q, 调整 or Adjustment gives Z, and anything
        // else gives O.
        String formula = "IF(FlightOrderAccountSettlementList.[0].OrderSettlementList.[0].OrderSettlementBaseInfo.OrderDetailType" +
                " ='改签'  OR FlightOrderAccountSettlementList.[0].OrderSettlementList.[0].OrderSettlementBaseInfo.OrderDetailType" +
                " ='Exchange' ,'G', IF( FlightOrderAccountSettlementList.[0].OrderSettlementList.[0].OrderSettlementBaseInfo.OrderDetailType" +
                " ='退票'  OR FlightOrderAccountSettlementList.[0].OrderSettlementList.[0].OrderSettlementBaseInfo.OrderDetailType" +
                " ='Refund' ,'T', IF( FlightOrderAccountSettlementList.[0].OrderSettlementList.[0].OrderSettlementBaseInfo.OrderDetailType" +
                " ='取消'  OR FlightOrderAccountSettlementList.[0].OrderSettlementList.[0].OrderSettlementBaseInfo.OrderDetailType" +
                " ='Cancelled' ,'Q', IF( FlightOrderAccountSettlementList.[0].OrderSettlementList.[0].OrderSettlementBaseInfo.OrderDetailType" +
                " ='调整' OR  FlightOrderAccountSettlementList.[0].OrderSettlementList.[0].OrderSettlementBaseInfo.OrderDetailType" +
                " ='Adjustment','Z'," + "'O') ) ) )";
        BOSExpression exp = new BOSExpression(formula);
        // The variables are the dotted paths named inside the formula; each is turned into a key
        // of the parsed record below.
        Set<String> vars = exp.getVars();
        Map<String, Object> parameters = new HashMap<>(vars.size());
        for (String v : vars) {
            String jkey = JsonHelper.getJkey(orderType, pkey, v);
            // The value is read with a plain jsonObject.get on the key from getJkey, not through
            // JsonPathResolver. The key therefore has to match a flat entry of the converted
            // record.
            Object _value = jsonObject.get(jkey);
            parameters.put(v, _value);
        }
        // For example, a detail type of "Refund" gives recordType "T", and the number ends "-T-"
        // followed by the record tail.
        Object recordType = FormulaEngine.execExcelFormula(formula, parameters);
        // jsonvalue-clientName-cityName-recordType-12345612
        return params.get("jsonvalue") + "-" + clientName + "-" + cityName + "-" + recordType + "-" + recordID;
    }

    /**
     * 设置用车单号
     */
    public Object getVehicleOrderNum(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {

        // Cached under a region of its own, separate from getVehicleServiceFeeOrTotalAmount,
        // though the trace-scoped key text is the same.
        JSONObject jsonObject = (JSONObject) ActionLocalCache.get().get("kd.fi.er.business.trip.v2.plugin.tripbiz.TripBizOrderAndCheckingPlugin.getVehicleOrderNum", RequestContext.get().getTraceId() + "vehicleJson", () -> {
            final Map<String, Object> originJson = (Map<String, Object>) params.get("originJson");
            return JsonHelper.newConvertMapToJson(originJson);
        });
        final String jsonField = (String) params.get("trueJsonField");
        // Here the whole "OrderBaseInfo.OrderID" segment pair is swapped, so the record id comes
        // from the SettlementBaseInfo block of the same row.
        String jsonRecordID = jsonField.replace("OrderBaseInfo.OrderID", "SettlementBaseInfo.RecordId");
        String jsonClientName = jsonField.replace("OrderBaseInfo.OrderID", "OrderPassengerInfo.PassengerName");
        String jsonCityName = jsonField.replace("OrderBaseInfo.OrderID", "OrderFlightInfo.ACityName");
        Object recordID = JsonPathResolver.getByPath(jsonObject, jsonRecordID);
        Object clientName = JsonPathResolver.getByPath(jsonObject, jsonClientName);
        Object cityName = JsonPathResolver.getByPath(jsonObject, jsonCityName);
        if (Objects.nonNull(recordID)) {
            if (recordID.toString().length() > 6) {
                recordID = recordID.toString().substring(recordID.toString().length() - 6);
            }
        }
        // 设置单据类型
        final String pkey = params.get("pkey").toString();
        final String orderType = params.get("lastkey").toString();
        // Uses the same formula text and the same key lookup as getPlaneOrderNum, so the type
        // letter is chosen by the same G/T/Q/Z/O rule.
        String formula = "IF(FlightOrderAccountSettlementList.[0].OrderSettlementList.[0].OrderSettlementBaseInfo.OrderDetailType" +
                " ='改签'  OR FlightOrderAccountSettlementList.[0].OrderSettlementList.[0].OrderSettlementBaseInfo.OrderDetailType" +
                " ='Exchange' ,'G', IF( FlightOrderAccountSettlementList.[0].OrderSettlementList.[0].OrderSettlementBaseInfo.OrderDetailType" +
                " ='退票'  OR FlightOrderAccountSettlementList.[0].OrderSettlementList.[0].OrderSettlementBaseInfo.OrderDetailType" +
                " ='Refund' ,'T', IF( FlightOrderAccountSettlementList.[0].OrderSettlementList.[0].OrderSettlementBaseInfo.OrderDetailType" +
                " ='取消'  OR FlightOrderAccountSettlementList.[0].OrderSettlementList.[0].OrderSettlementBaseInfo.OrderDetailType" +
                " ='Cancelled' ,'Q', IF( FlightOrderAccountSettlementList.[0].OrderSettlementList.[0].OrderSettlementBaseInfo.OrderDetailType" +
                " ='调整' OR  FlightOrderAccountSettlementList.[0].OrderSettlementList.[0].OrderSettlementBaseInfo.OrderDetailType" +
                " ='Adjustment','Z'," + "'O') ) ) )";
        BOSExpression exp = new BOSExpression(formula);
        Set<String> vars = exp.getVars();
        Map<String, Object> parameters = new HashMap<>(vars.size());
        for (String v : vars) {
            String jkey = JsonHelper.getJkey(orderType, pkey, v);
            Object _value = jsonObject.get(jkey);
            parameters.put(v, _value);
        }
        // The result joins as jsonvalue, passenger, city, type letter and record tail, separated
        // by hyphens.
        Object recordType = FormulaEngine.execExcelFormula(formula, parameters);
        // jsonvalue-clientName-cityName-recordType-12345612
        return params.get("jsonvalue") + "-" + clientName + "-" + cityName + "-" + recordType + "-" + recordID;
    }

    /**
     * 计算房费 金额
     */
    public Object getRoomAmount(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {

        // Shares the hotel cache entry with getHotelOrderNum, so the record is parsed once for
        // every hotel field in a trace.
        JSONObject jsonObject = (JSONObject) ActionLocalCache.get().get("kd.fi.er.business.trip.v2.plugin.tripbiz.TripBizOrderAndCheckingPlugin", RequestContext.get().getTraceId() + "hotelJson", () -> {
            final Map<String, Object> originJson = (Map<String, Object>) params.get("originJson");
            return JsonHelper.newConvertMapToJson(originJson);
        });
        // jsonvalue is the settlement total that the room fee is derived from.
        Object amountObj = params.get("jsonvalue");
        final String jsonField = (String) params.get("trueJsonField");
        // 获取 快递费 和 补差费用 和 个人付金额 总金额- 快递费-补差费用+个人付金额=实际房费
        // 快递费
        BigDecimal expressFee = jsonValueToBigDecimal(jsonObject, jsonField, "Amount", "ExpressFee");
        // 补差费用
        BigDecimal frontendServiceFee = jsonValueToBigDecimal(jsonObject, jsonField, "Amount", "FrontendServiceFee");
        // 个人付金额
        BigDecimal settlementPersonAmt = jsonValueToBigDecimal(jsonObject, jsonField, "SettlementDetail.Amount", "OrderDetail.SettlementPersonAmt");
        BigDecimal amount = BigDecimal.ZERO;
        // hasValue returns true when the value is present and not empty, so a missing total
        // leaves the amount at zero. Text that is not a number makes Double.parseDouble throw
        // NumberFormatException.
        if (hasValue(amountObj)) {
            amount = BigDecimal.valueOf(Double.parseDouble(amountObj.toString()));
        }
        // Example: total 500, express fee 10, top-up 5, personal share 20 gives 500 - 10 - 5 + 20
        // = 505.00.
        return amount.subtract(expressFee).subtract(frontendServiceFee).add(settlementPersonAmt).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * 住宿单计算，服务费
     * 总金额
     */
    public Object getHotelServiceFeeOrTotalAmount(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {

        JSONObject jsonObject = (JSONObject) ActionLocalCache.get().get("kd.fi.er.business.trip.v2.plugin.tripbiz.TripBizOrderAndCheckingPlugin", RequestContext.get().getTraceId() + "hotelJson", () -> {
            final Map<String, Object> originJson = (Map<String, Object>) params.get("originJson");
            return JsonHelper.newConvertMapToJson(originJson);
        });
        final String billField = params.get("billfield").toString();
        // The advance-payment switch is read from sync config with default 0 and allowed values 0
        // and 1, then cached per trace, so config is read at most once per request for hotels.
        Integer CtripAdvancePaymentSevicefee = (Integer) ActionLocalCache.get().get("TripSyncConfigUtil.CTRIP_ADVANCE_PAYMENT_SEVICEFEE", RequestContext.get().getTraceId() + "hotelLoanServicFee",
                () -> {
                    return TripSyncConfigUtil.getIntValue("Ctrip_advance_payment_sevicefee", 0, Arrays.asList(0, 1));
                });
        BigDecimal loanServiceFee = BigDecimal.ZERO;
        final String jsonField = (String) params.get("trueJsonField");
        final String[] split = jsonField.split("\\.");
        // The leaf name of the mapped path; sibling fields are reached by replacing that text. It
        // should not also appear in an earlier segment, because replace changes every occurrence.
        final String field = split[split.length - 1];
        // LoanServiceFee is added only when the switch is exactly 1; otherwise it stays zero in
        // every formula below.
        if (1 == CtripAdvancePaymentSevicefee.intValue()) {
            // 预订服务费-自定义开关
            loanServiceFee = jsonValueToBigDecimal(jsonObject, jsonField, field, "LoanServiceFee");
        }
        String jsonRecordID = jsonField.replace(field, "PayType");
        // PayType of the same row decides which formula applies below; "X" and "Y" are the codes
        // checked.
        Object payType = JsonPathResolver.getByPath(jsonObject, jsonRecordID);
        // 补差费用
        BigDecimal frontendServiceFee = jsonValueToBigDecimal(jsonObject, jsonField, field, "FrontendServiceFee");
        Object amountObj = params.get("jsonvalue");
        // 预定服务费
        BigDecimal itemPrice = BigDecimal.ZERO;
        // jsonvalue is the mapped item price; a missing or empty value counts as zero.
        if (hasValue(amountObj)) {
            itemPrice = BigDecimal.valueOf(Double.parseDouble(amountObj.toString()));
        }
        // billfield names the bill field being filled. Only "servicefee" and "totalamount" are
        // handled; any other name returns zero.
        switch (billField) {
            case "servicefee":
                // 服务费
                final String payTypeX = "Y";
                // "Y".equals matches only a String value of exactly "Y"; any other type or code
                // takes the plain item-price branch.
                if (payTypeX.equals(payType)) {
                    // 个人付
                    return frontendServiceFee.add(itemPrice).add(loanServiceFee).setScale(2, RoundingMode.HALF_UP);
                } else {
                    // 公司付
                    return itemPrice.setScale(2, RoundingMode.HALF_UP);
                }
            // Total amount is computed from the same row's ExtraCharge and Servicefee siblings,
            // depending on PayType.
            case "totalamount":
                // 预计支付公司费用
                BigDecimal value = jsonValueToBigDecimal(jsonObject, jsonField, field, "ExtraCharge");
                // 服务费用
                BigDecimal servicefee = jsonValueToBigDecimal(jsonObject, jsonField, field, "Servicefee");
                // 公司付
                final String payTypeXY = "X";
                // With PayType "X" the item price is left out. Example: service 12, extra 100,
                // advance fee 2 gives 114.00.
                if (payTypeXY.equals(payType)) {
                    // 公司费+ 服务费=公司付
                    return servicefee.add(value).add(loanServiceFee).setScale(2, RoundingMode.HALF_UP);
                } else if ("Y".equals(payType)) {
                    // 预定服务费+服务费用+预计支付公司费用+预订服务费
                    return itemPrice.add(servicefee).add(value).add(loanServiceFee).setScale(2, RoundingMode.HALF_UP);
                } else {
                    // 其他支付类型直接取原金额
                    return itemPrice.setScale(2, RoundingMode.HALF_UP);
                }
        }
        // Reached only when billfield matches neither case.
        return BigDecimal.ZERO;
    }

    /**
     * 火车单计算，服务费
     * 总金额
     * 个人费用
     */
    public Object getTrainServiceFeeOrTotalAmount(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {

        // Same region and key as getTrainOrderNum, so the train number and train amounts share one
        // parsed record.
        JSONObject jsonObject = (JSONObject) ActionLocalCache.get().get("kd.fi.er.business.trip.v2.plugin.tripbiz.TripBizOrderAndCheckingPlugin.getTrainOrderNum", RequestContext.get().getTraceId() + "trainJson", () -> {
            final Map<String, Object> originJson = (Map<String, Object>) params.get("originJson");
            return JsonHelper.newConvertMapToJson(originJson);
        });
        final String billField = params.get("billfield").toString();
        // The switch is cached under a train-specific key, separate from the hotel and vehicle
        // copies of the same setting.
        Integer CtripAdvancePaymentSevicefee = (Integer) ActionLocalCache.get().get("TripSyncConfigUtil.CTRIP_ADVANCE_PAYMENT_SEVICEFEE", RequestContext.get().getTraceId() + "trainLoanServicFee",
                () -> {
                    return TripSyncConfigUtil.getIntValue("Ctrip_advance_payment_sevicefee", 0, Arrays.asList(0, 1));
                });

        BigDecimal loanServiceFee = BigDecimal.ZERO;
        final String jsonField = (String) params.get("trueJsonField");
        final String[] split = jsonField.split("\\.");
        final String field = split[split.length - 1];
        // When the switch is 1, the LoanServiceFee sibling joins every train total below.
        if (1 == CtripAdvancePaymentSevicefee.intValue()) {
            // 预订服务费-自定义开关
            loanServiceFee = jsonValueToBigDecimal(jsonObject, jsonField, field, "LoanServiceFee");
        }
        // 获取对应的参数
        String jsonRecordID = jsonField.replace(field, "SettlementType"); // 结算类型
        // SettlementType of the same row picks the branch: "N" and "M" are the codes handled.
        Object settlementType = JsonPathResolver.getByPath(jsonObject, jsonRecordID);
        BigDecimal company;// 公司费用
        Object amountObj = params.get("jsonvalue");
        // 公司支付的金额
        company = BigDecimal.ZERO;
        // jsonvalue is the company-paid amount; missing or empty means zero.
        if (hasValue(amountObj)) {
            company = BigDecimal.valueOf(Double.parseDouble(amountObj.toString()));
        }
        BigDecimal postServiceFee;
        // 邮资费
        postServiceFee = jsonValueToBigDecimal(jsonObject, jsonField, field, "PostServiceFee");
        switch (billField) {
            // Example: amount 50, rebooking fee 10, postage 5, advance fee 2 gives 67.00.
            case "servicefee":
                // 改签服务费
                BigDecimal reBookingServiceFee = jsonValueToBigDecimal(jsonObject, jsonField, field, "ReBookingServiceFee");
                // 服务费 = 金额 + 改签服务费 + 邮资费 + 预订服务费
                return company.add(reBookingServiceFee).add(postServiceFee).add(loanServiceFee).setScale(2, RoundingMode.HALF_UP);
            case "totalamount":
                // With "N" the company total is the amount plus the advance fee; for example, 100
                // and 3 give 103.00.
                if ("N".equals(settlementType)) {
                    // 公司金额 = 金额 + 预订服务费
                    return company.add(loanServiceFee).setScale(2, RoundingMode.HALF_UP);
                } else if ("M".equals(settlementType)) {
                    // 公司费用 = 实付邮资后所有费用+ 预订服务费
                    BigDecimal realAmountHasPost = jsonValueToBigDecimal(jsonObject, jsonField, field, "RealAmountHasPost");
                    // With "M" the company total starts from RealAmountHasPost instead of the
                    // mapped amount.
                    return realAmountHasPost.add(loanServiceFee).setScale(2, RoundingMode.HALF_UP);
                }

            case "personalfee":
                // Postage and advance fee are combined first and then taken off together. For
                // example, amount 100, postage 5 and fee 3 give 92.00.
                if ("N".equals(settlementType)) {
                    // 个人费用 = 金额- 邮资费-预订服务费
                    postServiceFee = postServiceFee.add(loanServiceFee);
                    return company.subtract(postServiceFee).setScale(2, RoundingMode.HALF_UP);
                } else if ("M".equals(settlementType)) {
                    // 个人费用 = 个人票费+个人服务费用+个人其他费用
                    BigDecimal personalPayTicketFee = jsonValueToBigDecimal(jsonObject, jsonField, field, "PersonalPayTicketFee");
                    BigDecimal personalPayServiceFee = jsonValueToBigDecimal(jsonObject, jsonField, field, "PersonalPayServiceFee");
                    BigDecimal personalPayOtherFee = jsonValueToBigDecimal(jsonObject, jsonField, field, "PersonalPayOtherFee");
                    // With "M" the three personal parts are read from siblings of the same row and
                    // summed, for example 40 + 5 + 1 = 46.00.
                    return personalPayTicketFee.add(personalPayServiceFee).add(personalPayOtherFee).setScale(2, RoundingMode.HALF_UP);
                }
        }
        // Returned for an unhandled billfield or settlement type.
        return BigDecimal.ZERO;
    }

    /**
     * 用车单计算，服务费
     * 总金额
     * 个人费用
     */
    public Object getVehicleServiceFeeOrTotalAmount(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {

        // Vehicle amounts use a region of their own, so they do not reuse the entry built by
        // getVehicleOrderNum.
        JSONObject jsonObject = (JSONObject) ActionLocalCache.get().get("kd.fi.er.business.trip.v2.plugin.tripbiz.getVehicleServiceFeeOrTotalAmount", RequestContext.get().getTraceId() + "vehicleJson", () -> {
            final Map<String, Object> originJson = (Map<String, Object>) params.get("originJson");
            return JsonHelper.newConvertMapToJson(originJson);
        });
        final String billField = params.get("billfield").toString();
        // The switch is cached under a vehicle-specific key, so config is read once per trace for
        // vehicle fields.
        Integer CtripAdvancePaymentSevicefee = (Integer) ActionLocalCache.get().get("TripSyncConfigUtil.CTRIP_ADVANCE_PAYMENT_SEVICEFEE", RequestContext.get().getTraceId() + "vehicleLoanServicFee",
                () -> {
                    return TripSyncConfigUtil.getIntValue("Ctrip_advance_payment_sevicefee", 0, Arrays.asList(0, 1));
                });

        BigDecimal loanServiceFee = BigDecimal.ZERO;
        final String jsonField = (String) params.get("trueJsonField");
        final String[] split = jsonField.split("\\.");
        final String field = split[split.length - 1];
        // Only a switch value of 1 brings LoanServiceFee into the vehicle formulas.
        if (1 == CtripAdvancePaymentSevicefee.intValue()) {
            // 预订服务费-自定义开关
            loanServiceFee = jsonValueToBigDecimal(jsonObject, jsonField, field, "LoanServiceFee");
        }
        // 获取对应的参数
        String jsonRecordID = jsonField.replace(field, "SelType");
        // SelType of the same row picks the branch; "M" and "N" are the codes handled.
        Object selType = JsonPathResolver.getByPath(jsonObject, jsonRecordID);
        BigDecimal company;// 公司费用
        // 公司支付的金额
        Object amountObj = params.get("jsonvalue");
        company = BigDecimal.ZERO;
        // jsonvalue is the company amount; missing or empty counts as zero.
        if (hasValue(amountObj)) {
            company = BigDecimal.valueOf(Double.parseDouble(amountObj.toString()));
        }
        BigDecimal postServiceFee;
        // 用车的邮资费
        postServiceFee = jsonValueToBigDecimal(jsonObject, jsonField, field, "PostServiceFee");
        // 用车税费
        BigDecimal carAddTaxAmount = jsonValueToBigDecimal(jsonObject, jsonField, field, "CarAddTaxAmount");
        // Postage and CarAddTaxAmount are read before the switch because several branches use
        // them.
        switch (billField) {
            case "servicefee":
                // 服务费
                BigDecimal expressFee = jsonValueToBigDecimal(jsonObject, jsonField, field, "ExpressFee");
                // With "M" the service fee includes the express fee and the amount. For example, 3
                // + 80 + 5 + 2 gives 90.00.
                if ("M".equals(selType)) {
                    // 快递费 + 金额 + 邮资费 + 预订服务费
                    return expressFee.add(company).add(postServiceFee).add(loanServiceFee).setScale(2, RoundingMode.HALF_UP);
                }
                // For any other SelType only postage and the advance fee make up the service fee.
                return postServiceFee.add(loanServiceFee).setScale(2, RoundingMode.HALF_UP);
            case "totalamount":
                // With "M" the company total is the amount plus the advance fee.
                if ("M".equals(selType)) {
                    return company.add(loanServiceFee).setScale(2, RoundingMode.HALF_UP);
                } else if ("N".equals(selType)) {
                    // 公司费用=用车邮资费+用车税费+预订服务费
                    return postServiceFee.add(carAddTaxAmount).add(loanServiceFee).setScale(2, RoundingMode.HALF_UP);
                }
            case "personalfee":
                // With "M" the personal fee is the mapped amount itself.
                if ("M".equals(selType)) {
                    return company.setScale(2, RoundingMode.HALF_UP);
                } else if ("N".equals(selType)) {
                    // With "N" the company parts are taken out of RealAmountHasPost. For example,
                    // 120 - (5 + 6 + 2) gives 107.00.
                    BigDecimal realAmountHasPost = jsonValueToBigDecimal(jsonObject, jsonField, field, "RealAmountHasPost");
                    // 个人费用 = 实付邮资后所有费用 - (邮资费+用车税费+预订服务费)
                    return realAmountHasPost.subtract(postServiceFee.add(carAddTaxAmount).add(loanServiceFee)).setScale(2, RoundingMode.HALF_UP);
                }
        }
        // Returned for an unhandled billfield or SelType.
        return BigDecimal.ZERO;
    }

    /**
     * 判断是否非空
     */
    private Boolean hasValue(Object fee) {
        // Returns true when the value is present and its text is not empty, so callers use it as a
        // "has value" check before parsing.
        return null != fee && StringUtils.isNotEmpty(fee.toString());
    }

    /**
     * 将jsonValue转为BigDecimal
     */
    private BigDecimal jsonValueToBigDecimal(JSONObject jsonValue, String jsonField, String replace, String newReplace) {
        // Builds the sibling path by text replacement; every occurrence of the search text in the
        // path is swapped.
        final String path = jsonField.replace(replace, newReplace);
        final Object valueObj = JsonPathResolver.getByPath(jsonValue, path);
        BigDecimal value = BigDecimal.ZERO;
        if (hasValue(valueObj)) {
            // Goes through double, so BigDecimal.valueOf takes the double's shortest decimal text;
            // "12.5" becomes 12.5. Non-numeric text throws NumberFormatException.
            value = BigDecimal.valueOf(Double.parseDouble(valueObj.toString()));
        }
        return value;
    }

    /**
     * 获取酒店订单的状态
     */
    public Object getHotelOrderStatus(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        // Maps supplier hotel status text to HotelOrderModel keys: waiting and submit states go to
        // C, Dealed to G, Confirmed and Paid to E, Cancelled to I. Any other text returns null.
        String orderStatus = (String) params.get("jsonvalue");
        switch (orderStatus) {
            case "Wait":
            case "Submitted":
            case "UnSubmit":
                return HotelOrderModel.OrderStatus.C.getKey();
            case "Dealed":
                return HotelOrderModel.OrderStatus.G.getKey();
            case "Confirmed":
            case "Paid":
                return HotelOrderModel.OrderStatus.E.getKey();
            case "Cancelled":
                return HotelOrderModel.OrderStatus.I.getKey();
        }
        return null;
    }

    /**
     * 匹配出差人
     */
    public Object getTravelerId(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {

        DynamicObject dynamicObject = (DynamicObject) params.get("dynamicObject");
        // The traveler name already set on the target object is matched against the ClientName of
        // each supplier entry.
        String travelername = dynamicObject.getString("travelername");
        Object o = params.get("jsonvalue");
        // Only a JSONArray is searched; any other jsonvalue gives null.
        if (o instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) o;
            for (Object jsonObj : jsonArray) {
                JSONObject js = (JSONObject) jsonObj;
                String clientName = js.getString("ClientName");
                // The first entry whose ClientName equals the traveler name wins, and later
                // duplicates are ignored.
                if (clientName.equals(travelername)) {
                    String employeeID = js.getString("EmployeeID");
                    // The EmployeeID is handed to UserPlugin.getUser as its jsonvalue with an
                    // empty params map, the same map shape the other plugins receive.
                    UserPlugin userPlugin = new UserPlugin();
                    Map<String, Object> map = new HashMap<>(4);
                    Map<String, Object> tmpParams = new HashMap<>(4);
                    map.put("jsonvalue", employeeID);
                    map.put("params", tmpParams);
                    return userPlugin.getUser(map, tripSyncLogParam);
                }
            }
        }
        // Returned when no entry matches or jsonvalue is not an array.
        return null;
    }

    /**
     * 转换火车座位信息
     */
    public Object getTrainSeat(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        String key = params.get("jsonvalue").toString();
        // The supplier seat code is looked up in the TTripPropMapping seat table; the value is
        // whatever that table holds for the code.
        return TTripPropMapping.trainSeatMap().get(key);
    }

    /**
     * 获取创建日期。会判断 是否使用行程日期，默认使用行程日期
     */
    public Object getHappenDate(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {

        // A missing trip date gives null before any config is read.
        if (null == map.get("jsonvalue")) {
            return null;
        }
        // 服务商传来的行程日期
        String happenddate = map.getOrDefault("jsonvalue", 0).toString();
        // The supplier's date text is parsed by TripCommonUtil.convertToDate.
        Date date = TripCommonUtil.convertToDate(happenddate);
        // true表示使用服务提供商给的行程日期
        if (TripSyncConfigUtil.getBoolean("ttrip_period_value", Boolean.TRUE)) {
            // With the config flag unset, the default of true applies, so the supplier's trip date
            // is returned.
            return date;
        } else {
            // 自定义使用账期日期，组装账单编号获取最终的账期日期
            DynamicObject dynamicObject = (DynamicObject) map.get("dynamicObject");
            // 获取账单批次号，后缀里是数据上传的日期 batchno=testkd_synctrainbiz_20230301。创建日期取批次号最后一段。
            String batchno = dynamicObject.getString("batchno");
            // 确保包含日期，且格式正确
            if (batchno.contains("_")) {
                // The date is taken from the text after the last underscore of the batch number;
                // the target object must carry a batchno.
                String time = batchno.substring(batchno.lastIndexOf("_") + 1);
                // Only an eight-digit suffix is used. For "20240115" the calendar gets year 2024,
                // month index 0 (Calendar months start at zero) and day 15.
                if (time.length() == 8) {
                    Calendar cal = Calendar.getInstance();//使用日历类
                    cal.set(Integer.parseInt(time.substring(0, 4)), Integer.parseInt(time.substring(4, 6)) - 1, Integer.parseInt(time.substring(6, 8)));
                    // The time fields are cleared so the date is midnight, not the current time of
                    // day that Calendar.getInstance carries.
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    return cal.getTime();
                }
            }
            // Returned when the batch number has no underscore or the suffix is not eight
            // characters.
            return null;
        }
    }

    /**
     * 生成对账编号
     */
    public Object getCheckingNum(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {

        // Each step of params, fieldmap and function may be missing; any gap gives an empty
        // checking number instead of an exception.
        final Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (params == null) {
            return "";
        }
        final DynamicObject fieldmap = (DynamicObject) params.get("fieldmap");
        if (fieldmap == null) {
            return "";
        }
        final DynamicObject function = fieldmap.getDynamicObject("function");
        if (function == null) {
            return "";
        }
        // The function number of the field mapping tells which checking bill is being filled, and
        // so which business prefix to use.
        final String number = function.getString("number");
        // 某个单据数据处理的出差类型
        String businessType = "";
        // An unknown bill number leaves the prefix empty, so the result is the date or batch part
        // alone.
        switch (number) {
            case "er_planecheckingbill":
                businessType = "PLANE";
                break;
            case "er_hotelcheckingbill":
                businessType = "HOTEL";
                break;
            case "er_traincheckingbill":
                businessType = "TRAIN";
                break;
            case "er_vehiclecheckingbill":
                businessType = "CAR";
                break;
        }
        // 账单日期
        DynamicObject dynamicObject = (DynamicObject) map.get("dynamicObject");
        // The target object must be present here, because batchno is read before the billing
        // method is checked.
        String batchno = dynamicObject.getString("batchno");
        // 获取自定义参数
        int billingMethod = TripSyncConfigUtil.getIntValue("TripBiz_Billing_method", 1, Arrays.asList(1, 2, 3));
        // The billing method is read from config with default 1 and allowed values 1, 2 and 3.
        // Method 1 ignores the batch number and appends the first day of the previous month.
        if (1 == billingMethod){
            // 账单日期设为上个月的第一天
            return businessType + TripCommonUtil.getLastMonthFirstDay();
        } else if (2 == billingMethod) {
            // Method 2 uses the batch number; for example, prefix "HOTEL" and batch "b_20240301"
            // give "HOTELb_20240301".
            batchno = dynamicObject.getString("batchno");
        } else if (3 == billingMethod) {
            // Method 3 uses the sub-batch number instead, so finer splits of one batch get
            // separate checking numbers.
            batchno = dynamicObject.getString("subbatchno");
        }
        return businessType + batchno;
    }

    /**
     * 机票单计算，服务费
     * 总金额
     * 个人费用
     */
    public Object getPlaneServiceFeeOrTotalAmount(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {

        // Plane amounts use their own region with the trace-scoped "planeJson" key.
        JSONObject jsonObject = (JSONObject) ActionLocalCache.get().get("kd.fi.er.business.trip.v2.plugin.tripbiz.TripBizOrderAndCheckingPlugin.getPlaneServiceFeeOrTotalAmount", RequestContext.get().getTraceId() + "planeJson", () -> {
            final Map<String, Object> originJson = (Map<String, Object>) params.get("originJson");
            return JsonHelper.newConvertMapToJson(originJson);
        });
        final String billField = params.get("billfield").toString();
        // The switch is cached under a plane-specific key for the trace.
        Integer CtripAdvancePaymentSevicefee = (Integer) ActionLocalCache.get().get("TripSyncConfigUtil.CTRIP_ADVANCE_PAYMENT_SEVICEFEE", RequestContext.get().getTraceId() + "planeLoanServicFee",
                () -> {
                    return TripSyncConfigUtil.getIntValue("Ctrip_advance_payment_sevicefee", 0, Arrays.asList(0, 1));
                });

        BigDecimal loanServiceFee = BigDecimal.ZERO;
        final String jsonField = (String) params.get("trueJsonField");
        final String[] split = jsonField.split("\\.");
        final String field = split[split.length - 1];
        // Only a switch value of 1 adds LoanServiceFee to the plane formulas.
        if (1 == CtripAdvancePaymentSevicefee.intValue()) {
            // 预订服务费-自定义开关
            loanServiceFee = jsonValueToBigDecimal(jsonObject, jsonField, field, "LoanServiceFee");
        }
        // 获取对应的参数
        String jsonRecordID = jsonField.replace(field, "OrderType"); // 订单类型
        // OrderType of the same row picks the branch; the codes handled are "1" and "2", compared
        // as strings.
        Object orderType = JsonPathResolver.getByPath(jsonObject, jsonRecordID);
        BigDecimal company;// 公司费用
        Object amountObj = params.get("jsonvalue");

        // 公司支付的金额
        company = BigDecimal.ZERO;
        // jsonvalue is the company amount; missing or empty counts as zero.
        if (hasValue(amountObj)) {
            company = BigDecimal.valueOf(Double.parseDouble(amountObj.toString()));
        }
        BigDecimal postServiceFee;
        // 邮资费
        postServiceFee = jsonValueToBigDecimal(jsonObject, jsonField, field, "PostServiceFee");
        switch (billField) {
            // Every service-fee part is read from a sibling of the same row, and each missing one
            // counts as zero.
            case "servicefee":
                // 读取优惠券抵扣参数，结果未参与计算
                TripSyncConfigUtil.getIntValue("coupons_tax_deduction", 0, Arrays.asList(0, 1));
                // 退票服务费
                BigDecimal refundServiceFee = jsonValueToBigDecimal(jsonObject, jsonField, field, "RefundServiceFee");
                // 改签服务费
                BigDecimal reBookingServiceFee = jsonValueToBigDecimal(jsonObject, jsonField, field, "ReBookingServiceFee");
                // 行程单费
                BigDecimal itineraryFee = jsonValueToBigDecimal(jsonObject, jsonField, field, "ItineraryFee");
                // 服务包费用
                BigDecimal servicePackagePrice = jsonValueToBigDecimal(jsonObject, jsonField, field, "ServicePackagePrice");
                // 寄件费
                BigDecimal sendTicketFee = jsonValueToBigDecimal(jsonObject, jsonField, field, "SendTicketFee");
                // 优惠券
                BigDecimal coupon = jsonValueToBigDecimal(jsonObject, jsonField, field, "Coupon");

                // 服务费 = 金额+退票服务费+改签服务费+行程单费+服务包+寄件费+邮资费+预订服务费+优惠券
                return company.add(refundServiceFee).add(reBookingServiceFee).add(itineraryFee)
                        .add(servicePackagePrice).add(sendTicketFee).add(postServiceFee).add(loanServiceFee)
                        .add(coupon).setScale(2, RoundingMode.HALF_UP);
            // Example for OrderType "1": amount 800, postage 10, advance fee 5 gives 815.00.
            case "totalamount":
                if ("1".equals(orderType)) {
                    return company.add(postServiceFee).add(loanServiceFee).setScale(2, RoundingMode.HALF_UP);
                } else if ("2".equals(orderType)) {
                    // For OrderType "2" only postage counts toward the company total.
                    return postServiceFee.setScale(2, RoundingMode.HALF_UP);
                }
            case "personalfee":
                // With OrderType "1" every personal-pay sibling is added to the mapped amount.
                if ("1".equals(orderType)) {
                    // 个人费用 = 金额+个人燃油费+个人基础服务费+个人退票服务费+个人税费+改签保险费+个人渠道费+个人改签费
                    BigDecimal personalPayOilFee = jsonValueToBigDecimal(jsonObject, jsonField, field, "PersonalPayOilFee");
                    BigDecimal personalPayBaseServiceFee = jsonValueToBigDecimal(jsonObject, jsonField, field, "PersonalPayBaseServiceFee");
                    BigDecimal personalPayRefundServiceFee = jsonValueToBigDecimal(jsonObject, jsonField, field, "PersonalPayRefundServiceFee");
                    BigDecimal personalPayTax = jsonValueToBigDecimal(jsonObject, jsonField, field, "PersonalPayTax");
                    BigDecimal rebookInsuranceFee = jsonValueToBigDecimal(jsonObject, jsonField, field, "RebookInsuranceFee");
                    BigDecimal personalChannelFee = jsonValueToBigDecimal(jsonObject, jsonField, field, "PersonalChannelFee");
                    BigDecimal personalRebookFee = jsonValueToBigDecimal(jsonObject, jsonField, field, "PersonalRebookFee");
                    return company.add(personalPayOilFee).add(personalPayBaseServiceFee).add(personalPayRefundServiceFee)
                            .add(personalPayTax).add(rebookInsuranceFee).add(personalChannelFee).add(personalRebookFee).setScale(2, RoundingMode.HALF_UP);
                } else if ("2".equals(orderType)) {
                    // 个人费用=含邮资费的实付金额-邮资费
                    BigDecimal realAmountWithPostServiceFee = jsonValueToBigDecimal(jsonObject, jsonField, field, "RealAmountWithPostServiceFee");
                    // For example, 330 with postage minus 10 postage gives 320.00.
                    return realAmountWithPostServiceFee.subtract(postServiceFee).setScale(2, RoundingMode.HALF_UP);
                }
        }
        // Returned for an unhandled billfield or order type.
        return BigDecimal.ZERO;
    }

    /**
     * 获取机票的字段（改签类型单，起飞时间、起飞机场、抵达时间、抵达机场）
     */
    public Object getPlaneFieldValueByOrderDetailType(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        // 改签的字段
        String cnChange = "改签";
        String enChange = "Exchange";
        // The mapped path must contain at least two segments, since the last two are rewritten for
        // exchange orders.
        final String jsonField = (String) params.get("trueJsonField");
        // 避免重复转换，缓存原始json
        JSONObject jsonObject = (JSONObject) ActionLocalCache.get().get("kd.fi.er.business.trip.v2.plugin.tripbiz.TripBizOrderAndCheckingPlugin.getPlaneFieldValueByOrderDetailType", RequestContext.get().getTraceId() + "planeJson", () -> {
            Map<String, Object> originJson = (Map<String, Object>) params.get("originJson");
            return JsonHelper.newConvertMapToJson(originJson);
        });
        // The detail type is read from OrderSettlementBaseInfo.OrderDetailType of the same order
        // row (the path's block and leaf replaced) and cached by the trace id and that path, so
        // every field of a row reuses its own row's type.
        // TicketNo改为OrderDetailType
        String detailTypePath = jsonField.substring(0, jsonField.lastIndexOf('.', jsonField.lastIndexOf('.') - 1) + 1) + "OrderSettlementBaseInfo.OrderDetailType";
        String orderDetailTypeKey = "kd.fi.er.business.trip.v2.plugin.tripbiz.TripBizOrderAndCheckingPlugin.getPlaneFieldValueByOrderDetailType.orderDetailType" + RequestContext.get().getTraceId() + detailTypePath;
        Object orderDetailType = ActionLocalCache.get().get(orderDetailTypeKey);

        if (orderDetailType == null) {
            orderDetailType = JsonPathResolver.getByPath(jsonObject, detailTypePath);
            ActionLocalCache.get().put(orderDetailTypeKey, orderDetailType);
        }

        // 判断订单明细类型是否为改签 为改签单时，重新设置路径
        if (orderDetailType == null || (!cnChange.equals(orderDetailType.toString()) && !enChange.equals(orderDetailType.toString()))) {
            // Orders that are neither 改签 nor Exchange keep the value mapped from the original
            // flight path.
            return params.get("jsonvalue");
        }
        // 传入的默认json字段，按.分割
        final String[] split = jsonField.split("\\.");
        // Splitting yields no segments only for an empty or all-dot path; the mapped value is
        // returned then.
        if (split.length == 0) {
            return params.get("jsonvalue");
        }
        String lastField = split[split.length - 1];
        // Flight, SubClass, ClassName, ArrivalTime, TakeOffTime and AirLineName are renamed to
        // their rebooking fields; other leaf names are read under the same name.
        if ("Flight".equals(lastField)) {
            lastField = "ExchangeFlight";
        } else if ("SubClass".equals(lastField)) {
            lastField = "CClass";
        } else if ("ClassName".equals(lastField)) {
            lastField = "CClassName";
        } else if ("ArrivalTime".equals(lastField)) {
            lastField = "RebookArrivalTime";
        } else if ("TakeOffTime".equals(lastField)) {
            lastField = "RebookTakeOffTime";
        } else if ("AirLineName".equals(lastField)) {
            lastField = "RebookAirLineName";
        }
        // OrderRebookInfo 是改签的内容
        split[split.length - 2] = "OrderRebookInfo";
        // The parent segment is replaced so the read moves into the rebooking block of the same
        // row.
        split[split.length - 1] = lastField;
        // For example, "A.[0].OrderFlightInfo.TakeOffTime" becomes
        // "A.[0].OrderRebookInfo.RebookTakeOffTime".
        final String jsonVal = String.join(".", split);
        Object orderFlightInfoValue = JsonPathResolver.getByPath(jsonObject, jsonVal);
        return orderFlightInfoValue;
    }

    /**
     * 获取机票订单的票状态。
     */
    public Object getPlaneTicketStatus(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        Object orderDetailType = params.get("jsonvalue");
        // A missing or empty code gives ticket status A, the same as the default branch.
        if (Objects.isNull(orderDetailType) || StringUtils.isEmpty(orderDetailType.toString())) {
            return PlaneOrderModel.TicketStatus.A.getKey();
        }
        // Codes 2, 3, 4 and 7 give A, codes 1 and 8 give B, and codes 5 and 6 give C; any other
        // code falls back to A.
        switch (orderDetailType.toString()){
            case "2":
            case "3":
            case "4":
            case "7":
                return PlaneOrderModel.TicketStatus.A.getKey();
            case "1":
            case "8":
                return PlaneOrderModel.TicketStatus.B.getKey();
            case "5":
            case "6":
                return PlaneOrderModel.TicketStatus.C.getKey();
            default:
                return PlaneOrderModel.TicketStatus.A.getKey();
        }
    }

    /**
     * 获取账期日期
     */
    public Object getPeriod(Map<String, Object> params, TripSyncLogParam tripSyncLogParam) {
        // Without a target object there is no batch number, so the period is empty.
        Object o = params.get("dynamicObject");
        if (Objects.isNull(o)) {
            return "";
        }
        // 账单日期
        DynamicObject dynamicObject = (DynamicObject) o;
        String batchno = dynamicObject.getString("batchno");
        if (StringUtils.isEmpty(batchno)){
            return "";
        }
        // The period comes from the segment after the last underscore; a batch number with no
        // underscore gives an empty period.
        String[] parts = batchno.split("_");
        if (parts.length < 2) {
            return "";
        }
        String datePart = parts[parts.length - 1];
        // "uuuu" is used because in STRICT mode "yyyy" is year-of-era and needs an era to resolve.
        // STRICT also rejects dates such as February 30.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT);
        try {
            LocalDate parse = LocalDate.parse(datePart, formatter);
            // For example, the suffix "20240229" parses and is formatted as "2024.02", while
            // "20230229" fails to parse.
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy.MM");
            return sdf1.format(TripBoardsUtil.converLocalDataToDate(parse));
        } catch (DateTimeParseException e) {
            // A suffix that is not a valid eight-digit date gives an empty period instead of an
            // error.
            return "";
        }
    }
}
