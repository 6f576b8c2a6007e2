/*
 * The methods of the travel open API that push orders.
 */
package kd.fi.er.business.trip.model;

/**
 * The methods of the travel open API that push orders, checking bills and images, each with the
 * number of the sync mapping that handles it.
 */
public enum MethodEnum {

    PLANEBILL("er_planebill", "OpenApi_PlaneOrder"),
    _PLANEBILL("er_planecheckingbill", "OpenApi_PlaneChecking"),
    HOTELBILL("er_hotelbill", "OpenApi_HotelOrder"),
    _HOTELBILL("er_hotelcheckingbill", "OpenApi_HotelChecking"),
    TRAINBILL("er_trainbill", "OpenApi_TrainOrder"),
    _TRAINBILL("er_traincheckingbill", "OpenApi_TrainChecking"),
    VEHICLEBILL("er_vehiclebill", "OpenApi_VehicleOrder"),
    _VEHICLEBILL("er_vehiclecheckingbill", "OpenApi_VehicleChecking"),
    CHECKINGBILL("er_checkingbill", "OpenApi_CheckingBill"),
    _CHECKINGBILL("er_checkingbill_image", "OpenApi_CheckingBillImage"),
    PLANEBILL_IMAGE("er_planebill_image", "OpenApi_PlaneOrderImage"),
    TRAINBILL_IMAGE("er_trainbill_image", "OpenApi_TrainOrderImage");

    private final String method;
    private final String apiname;

    MethodEnum(String method, String apiname) {
        this.method = method;
        this.apiname = apiname;
    }

    public String getMethod() {
        return method;
    }

    public String getApiname() {
        return apiname;
    }

    /** The entry for the method name, or null when the method is not one of these. */
    public static MethodEnum getMethodEnum(String method) {
        for (MethodEnum value : values()) {
            if (value.method.equals(method)) {
                return value;
            }
        }
        return null;
    }
}
