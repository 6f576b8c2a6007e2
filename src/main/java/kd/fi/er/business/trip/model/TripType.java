/*
 * Maps each trip kind to its type code, order form id, checking form id, operation type code and
 * field mapping scheme number. Both static lookups scan values() in declaration order and return
 * PLANE when nothing matches, so an unknown input reads as a plane trip.
 */
package kd.fi.er.business.trip.model;

public enum TripType {

    /**
     * PLANE and _PLANE share type and both form ids and differ only in operation code and mapping
     * scheme; HOTEL and _HOTEL match that, and CAR, DD_TAXI and DD_DESIGNATED_DRIVING share the
     * vehicle forms. Form ids therefore cannot tell these constants apart; the operation code can.
     */
    PLANE("PLANE", "er_planebill", "er_planecheckingbill", "2", "D_SyncPlaneChecking_List"),
    _PLANE("PLANE", "er_planebill", "er_planecheckingbill", "4", "D_SyncPlaneChecking_List_Inter"),//国际机票 单据类型一样。
    HOTEL("HOTEL", "er_hotelbill", "er_hotelcheckingbill", "1", "D_SyncHotelChecking_List"),
    _HOTEL("HOTEL", "er_hotelbill", "er_hotelcheckingbill", "5", "D_SyncHotelChecking_List_Inter"),
    CAR("CAR", "er_vehiclebill", "er_vehiclecheckingbill", "3", "D_SyncOnlineCarChecking_List"),
    DD_TAXI("DD_TAXI", "er_vehiclebill", "er_vehiclecheckingbill", "7", "D_SyncTaxCarChecking_List"),
    DD_DESIGNATED_DRIVING("DD_DESIGNATED_DRIVING", "er_vehiclebill", "er_vehiclecheckingbill", "9", "D_SyncProxyCarChecking_List"),
    TRAIN("TRAIN", "er_trainbill", "er_traincheckingbill", "6", "D_SyncTrainChecking_List"),
    /**
     * MEAL has an empty field mapping scheme number.
     */
    MEAL("MEAL", "er_mealbill", "er_mealcheckingbill", "8", "");

    /**
     * 行程类型
     */
    private String type;

    /**
     * 订单单据标识
     */
    private String order;

    /**
     * 核销单单据标识
     */
    private String checking;

    /**
     * 订单类型
     */
    private String operationtype;

    /**
     * 字段映射方案编号
     */
    private String fieldmapNumber;

    TripType(String type, String order, String checking, String operationtype, String fieldmapNumber){
        this.type = type;
        this.order = order;
        this.checking = checking;
        this.operationtype = operationtype;
        this.fieldmapNumber = fieldmapNumber;
    }

    /**
     * 按枚举名获取单据类型
     * @param type 枚举名
     * @return 匹配的类型，未匹配时为机票
     */
    public static TripType getTripType(String type){
        // Compares against the constant name, not the type field, so "_HOTEL" finds _HOTEL; null
        // or "hotel" falls through to PLANE.
        for (TripType value : TripType.values()) {
            if(value.name().equals(type)){
                return value;
            }
        }
        //默认机票
        return TripType.PLANE;
    }

    /**
     * 获取行程单据类型
     * @param operationtype 行程单据类型
     * @return 匹配的类型，未匹配时为机票
     */
    public static TripType getTripOperationtype(String operationtype){
        for (TripType value : TripType.values()) {
            // An exact code match, e.g. "4" gives _PLANE; null or "10" gives PLANE.
            if(value.operationtype.equals(operationtype)){
                return value;
            }
        }
        //默认机票
        return TripType.PLANE;
    }

    public String getOrder() {
        return order;
    }


    public String getChecking() {
        return checking;
    }

    public String getOperationtype() {
        return operationtype;
    }

    /**
     * Returns the shared type code, so _PLANE also yields "PLANE".
     */
    public String getType() {
        return type;
    }

    public String getFieldmapnumber() {
        return fieldmapNumber;
    }
}
