/*
 * Supplies two field values for the trip sync. The first is a supplier-side number for a checking
 * bill, built from the bill kind and its batch number. The second is the key of a vehicle order
 * status parsed from a JSON value. Both methods read their inputs from the map passed in and
 * ignore the TripSyncLogParam.
 */
package kd.fi.er.business.trip.v2.plugin.cxtrip;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.VehicleOrderModel;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;

public class CXTripOrderAndCheckingPlugin {

    /**
     * 获取费用对账单的厂商单号
     */
    public Object getCheckingNum(Map<String, Object> map, TripSyncLogParam params) {

        // A missing params map, fieldmap or function each short-circuits to an empty string.
        Map<String, Object> paramObj = (Map) map.get("params");
        if (paramObj == null) {
            return "";
        }
        DynamicObject fieldMap = (DynamicObject) paramObj.get("fieldmap");
        if (fieldMap == null) {
            return "";
        }
        DynamicObject function = fieldMap.getDynamicObject("function");
        if (function == null) {
            return "";
        }
        String number = function.getString("number");
        // 不同单据处理方式不同
        // 编码规则:【business_type】【batchno】
        // 机票: business_type=PLANE
        // 酒店: business_type=HOTEL
        // 火车: business_type=TRAIN
        // 用车: business_type=CAR
        String business_type = "";
        // number must be non-null, since a switch on a null String throws NullPointerException.
        // For example, er_hotelcheckingbill with batchno B01 yields HOTELB01. An unknown bill form
        // leaves the prefix empty, so only the batch number is returned.
        switch (number) {
            case "er_planecheckingbill":
                business_type = "PLANE";
                break;
            case "er_hotelcheckingbill":
                business_type = "HOTEL";
                break;
            case "er_traincheckingbill":
                business_type = "TRAIN";
                break;
            case "er_vehiclecheckingbill":
                business_type = "CAR";
                break;
			default:
				break;
        }
        // The bill is read without a check, so callers must put it under dynamicObject.
        DynamicObject bill = (DynamicObject) map.get("dynamicObject");
        String batchno = bill.getString("batchno");
        return business_type + batchno;
    }

    /**
     * 获取用车订单的订单状态。
     */
    public Object getVehicleOrderStatus(Map<String, Object> map, TripSyncLogParam params) {
        // A missing jsonvalue becomes the string 0 before conversion.
        String jsonvalue = map.getOrDefault("jsonvalue", 0).toString();
        VehicleOrderModel.OrderStatus orderStatus = ConvertUtil.getEnum(jsonvalue, VehicleOrderModel.OrderStatus.class);
		// A value without a matching status gives null instead of a key.
		if (orderStatus == null) {
			return null;
		}

		return orderStatus.getKey();
    }
}
