/*
 * The indexes (units) the progress bars of the travel boards compute, named as returnIndexOrder
 * names them. A unit with a handle computes its result from the summary rows of its entity and
 * sends it to its chart controls; the other units have no index here and give no result.
 */
package kd.fi.er.formplugin.web.tripboards.service;

import java.util.Map;
import java.util.function.Function;

import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneDeptRankDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneTakeOffTimeDataProcessHandle;

public enum UnitType {
    PLANE_EXPENSE, PLANE_REVERSAL, PLANE_AMOUNT,
    PLANE_TAKEOFFTIME("er_plane_summary", TripPlaneTakeOffTimeDataProcessHandle::new, "p_takeofftime_line"),
    PLANE_AVERAGE_DISCOUNT, PLANE_BOOKINADVANCED, PLANE_POPULAR_AIR, PLANE_FULL_TICKET,
    PLANE_DEPT_RANK("er_plane_summary", TripPlaneDeptRankDataProcessHandle::new, "p_dept_retreat_custom",
            "p_dept_avediscount_custom", "p_dept_bookinadvan_custom"),
    YOY, VEHICLE, PLANE, HOTEL, TRAIN, EXPENSE_SPREAD, ORG_EMPLOYEE_EXPENSE_TOTAL, ORG_NOT_REIMBURSED_ORDER;

    private final String summaryEntity;
    private final Function<Map<String, Object>, Handle> handleFactory;
    private final String[] chartKeys;

    UnitType() {
        this(null, null);
    }

    UnitType(String summaryEntity, Function<Map<String, Object>, Handle> handleFactory, String... chartKeys) {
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

    /** A new handle of this unit for the query parameters, or null when the unit has none. */
    public Handle createHandle(Map<String, Object> param) {
        return handleFactory == null ? null : handleFactory.apply(param);
    }

    public String[] getChartKeys() {
        return chartKeys;
    }
}
