/*
 * The indexes (units) the progress bars of the travel boards compute, named as returnIndexOrder
 * names them. A unit with a handle computes its result from the summary rows of its entity (YOY's
 * index queries its own rows) and sends it to its chart controls; the other units have no index
 * here and give no result.
 */
package kd.fi.er.formplugin.web.tripboards.service;

import java.util.Map;
import java.util.function.Function;

import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.TripExpenseSpreadDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.TripSummaryAmountDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.TripYearBasicAnlyDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneDeptRankDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneSpreadDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneTakeOffTimeDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneTrendDataProcessHandle;

public enum UnitType {
    PLANE_EXPENSE("er_plane_summary", p -> new TripPlaneSpreadDataProcessHandle(p, "expense"), "p_expense_bar"),
    PLANE_REVERSAL("er_plane_summary", p -> new TripPlaneTrendDataProcessHandle(p, "reversal"), "p_change_line",
            "p_refund_line"),
    PLANE_AMOUNT("er_plane_summary", p -> new TripPlaneTrendDataProcessHandle(p, "amount"), "p_amount_line"),
    PLANE_TAKEOFFTIME("er_plane_summary", TripPlaneTakeOffTimeDataProcessHandle::new, "p_takeofftime_line"),
    PLANE_AVERAGE_DISCOUNT("er_plane_summary", p -> new TripPlaneTrendDataProcessHandle(p, "discount"),
            "p_averagediscount_line"),
    PLANE_BOOKINADVANCED("er_plane_summary", p -> new TripPlaneSpreadDataProcessHandle(p, "bookinadvanced"),
            "p_bookinadvanced_bar"),
    PLANE_POPULAR_AIR("er_plane_summary", p -> new TripPlaneSpreadDataProcessHandle(p, "popularair"),
            "p_popularair_custom"),
    PLANE_FULL_TICKET("er_plane_summary", p -> new TripPlaneSpreadDataProcessHandle(p, "fullticket"),
            "p_fullticket_custom"),
    PLANE_DEPT_RANK("er_plane_summary", TripPlaneDeptRankDataProcessHandle::new, "p_dept_retreat_custom",
            "p_dept_avediscount_custom", "p_dept_bookinadvan_custom"),
    YOY(null, TripYearBasicAnlyDataProcessHandle::new),
    VEHICLE("er_vehicle_summary", TripSummaryAmountDataProcessHandle::new),
    PLANE("er_plane_summary", TripSummaryAmountDataProcessHandle::new),
    HOTEL("er_hotel_summary", TripSummaryAmountDataProcessHandle::new),
    TRAIN("er_train_summary", TripSummaryAmountDataProcessHandle::new),
    EXPENSE_SPREAD(null, TripExpenseSpreadDataProcessHandle::new),
    ORG_EMPLOYEE_EXPENSE_TOTAL, ORG_NOT_REIMBURSED_ORDER;

    private final String summaryEntity;
    private final Function<Map<String, Object>, Object> handleFactory;
    private final String[] chartKeys;

    UnitType() {
        this(null, null);
    }

    UnitType(String summaryEntity, Function<Map<String, Object>, Object> handleFactory, String... chartKeys) {
        this.summaryEntity = summaryEntity;
        this.handleFactory = handleFactory;
        this.chartKeys = chartKeys;
    }

    /** The unit of that name, or null for a blank or unknown name. */
    public static UnitType from(String name) {
        for (UnitType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }

    public String getSummaryEntity() {
        return summaryEntity;
    }

    /** A new handle (or index) of this unit for the query parameters, or null when the unit has none. */
    public Object createHandle(Map<String, Object> param) {
        return handleFactory == null ? null : handleFactory.apply(param);
    }

    public String[] getChartKeys() {
        return chartKeys;
    }
}
