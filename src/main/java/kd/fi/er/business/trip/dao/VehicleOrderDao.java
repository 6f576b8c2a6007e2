/*
 * Copies the vehicle-specific parts of a VehicleOrderModel onto the order DynamicObject,
 * overriding the per-order hook of AbstractOrderDao. People are resolved through the lookup maps
 * held in the inherited existData, so those maps must already hold entries for the ids in the
 * model. Order status, payment status, vehicle id and sort come next. The vehicle type is decided
 * last: first from the product type, then from a linked bill found by its OA bill number, then
 * from enabled vehicle settings chosen by channel.
 */
package kd.fi.er.business.trip.dao;

import com.alibaba.druid.support.logging.Log;
import com.alibaba.druid.support.logging.LogFactory;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.VehicleOrderModel;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.CarTypeEnum;

import org.apache.commons.lang.StringUtils;

/**
 * 用车订单
 *
 */
public class VehicleOrderDao extends AbstractOrderDao {

    private static final Log logger = LogFactory.getLog(VehicleOrderDao.class);

    @Override
    protected void handleIndividrualData(AbstractOrderModel orderModel, DynamicObject orderDynamic) {
        // The cast holds only when this DAO is handed VehicleOrderModel instances; any other model
        // type throws ClassCastException here.
        VehicleOrderModel vehicleOrderModel = (VehicleOrderModel) orderModel;

        //向他人订（下单人）
        DynamicObject sourceUser = existData.getUserMapping().get(vehicleOrderModel.getSourceBookedId());
        if (sourceUser != null) {
            orderDynamic.set("sourcebookedid", sourceUser.getPkValue());
        }
        //乘车人
        DynamicObject passegerUser = existData.getTravelerMapping().get(vehicleOrderModel.getPasseger());
        // The passenger is looked up among travellers first and only then among users, so a
        // traveller entry wins when the same key is in both maps.
        if (passegerUser == null) {
            passegerUser = existData.getUserMapping().get(vehicleOrderModel.getPasseger());
        }
        if (passegerUser != null) {
            orderDynamic.set("passeger", passegerUser.getPkValue());
            // The department is derived from the resolved primary key, cast to Long, and the
            // account organisation comes from the same object; a passenger found in neither map
            // leaves all three fields untouched.
            orderDynamic.set("passegerdept", getDept((Long) passegerUser.getPkValue()));
            handleAccountOrg(passegerUser, orderDynamic);
        }
        //订单状态
        if (null != vehicleOrderModel.getOrderStatus()) {
            // 在T+2金额与业务同步时，特殊处理
            if (Boolean.TRUE.equals(orderModel.getChecking())) {
                // 订单状态已为最终状态时，不进行后续覆盖操作
                if (TripNotReimbursedOrderUtil.isFinalVehicleOrderStatus(orderDynamic.getString("orderstatus"))) {
                    // While checking, a stored status that is already final is kept: if the stored
                    // status is final and the model carries a different one, only this log line is
                    // written and the field keeps its old value.
                    logger.info("商旅集成，T+2更新，用车订单状态已为最终状态：" + orderDynamic.getString("orderstatus") + "，不覆盖");
                } else {
                    orderDynamic.set("orderstatus", vehicleOrderModel.getOrderStatus().getKey());
                }
            } else {
                // Outside checking, a non-null model status always overwrites the stored one.
                orderDynamic.set("orderstatus", vehicleOrderModel.getOrderStatus().getKey());
            }
        }

        // 对账比对状态
        VehicleOrderModel.PaymentStatus paymentStatus = vehicleOrderModel.getPaymentStatus();
        if (paymentStatus != null) {
            orderDynamic.set("paymentstatus", vehicleOrderModel.getPaymentStatus().getKey());
        }

        // 用车类型，为空时默认A
        orderDynamic.set("vehicleid", null == vehicleOrderModel.getVehicleType() ? VehicleOrderModel.VehicleType.A.getKey() : vehicleOrderModel.getVehicleType().getKey());
        // Unlike the vehicle id above, sort has no default, so the model must carry a non-null
        // order sort.
        orderDynamic.set("ordersort", vehicleOrderModel.getOrderSort().getKey());

        // 车辆类型：产品类型为2时取TRAVEL，否则默认OVERTIME，再按关联单据或服务商配置调整
        if (null != vehicleOrderModel.getVehicleProductType() && vehicleOrderModel.getVehicleProductType().equals("2")) {
            // Product type "2" fixes the vehicle type to TRAVEL and skips the bill and channel
            // checks below.
            orderDynamic.set("vehicletype", CarTypeEnum.TRAVEL.getCode());
        } else {
            String oaBillNum = vehicleOrderModel.getOaBillNum();

            // OVERTIME is written first as the fallback, so a bill number that matches none of the
            // three maps still leaves a value.
            orderDynamic.set("vehicletype", CarTypeEnum.OVERTIME.getCode());

            if (!StringUtils.isBlank(oaBillNum)) {
                DynamicObject dynamicObject = existData.getReqbillMapping().get(oaBillNum);
                DynamicObject dailyvehiclebill = existData.getDailyVehicleBillMapping().get(oaBillNum);
                DynamicObject dailyApplyBill = existData.getDailyApplybillMapping().get(oaBillNum);
                // The three checks are not exclusive, so the last match wins: a bill number found
                // both in the req bill map and in the daily apply bill map ends with the
                // reimburse-type mapping (unless it is blank) and "er_dailyapplybill", overwriting
                // TRAVEL and the entity name set here.
                if (dynamicObject != null) {
                    // Unlike the two fixed form ids below, this one is read from the matched
                    // object's entity type.
                    orderDynamic.set("oabillformid", dynamicObject.getDataEntityType().getName());
                    orderDynamic.set("vehicletype", CarTypeEnum.TRAVEL.getCode());
                }
                if (dailyvehiclebill != null) {
                    orderDynamic.set("oabillformid", "er_dailyvehiclebill");
                    orderDynamic.set("vehicletype", dailyvehiclebill.getString("vehicletype"));
                }
                if (dailyApplyBill != null) {
                    String vehicletype = TripCommonUtil.getReimburseType(dailyApplyBill.getString("reimbursetype"));
                    if (StringUtils.isNotBlank(vehicletype)) {
                        orderDynamic.set("vehicletype", vehicletype);
                    }
                    orderDynamic.set("oabillformid", "er_dailyapplybill");
                }
            }else {

                QFilter qA = new QFilter("enable", "=", "1");

                // Without an OA bill number, the enabled settings are queried every time this
                // branch runs, even for channels that then ignore them.
                DynamicObjectCollection dynamices = QueryServiceHelper.query("er_trip_vehicle_setting",
                        "number,name,vehicletype", new QFilter[]{qA});

                // 渠道
                String server = orderModel.getServer();
                // The channel picks the rule. Server must be non-null, since switching on a null
                // string throws NullPointerException, and unlisted channels keep the OVERTIME
                // default.
                switch (server) {
                    case "CHAILVYIHAO":
                        String travelWays = vehicleOrderModel.getCarControlType();
                        // Settings are matched by name against the car control type, and the first
                        // match in query order wins. For example, two enabled settings with that
                        // name yield the vehicle type of whichever came back first, and no match
                        // falls back to OVERTIME.
                        List<DynamicObject> data = dynamices.stream().filter(dynamicObject -> dynamicObject.get("name").equals(travelWays)).collect(Collectors.toList());
                        if (CollectionUtils.isNotEmpty(data)) {
                            orderDynamic.set("vehicletype", data.get(0).get("vehicletype"));
                        } else {
                            orderDynamic.set("vehicletype", CarTypeEnum.OVERTIME.getCode());
                        }
                        break;
                    case "XIECHENG":
                    case "DIDI":
                        orderDynamic.set("vehicletype", CarTypeEnum.OVERTIME.getCode());
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
