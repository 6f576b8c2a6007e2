/*
 * Turns the seat or cabin text of an order into the seat grade.
 */
package kd.fi.er.business.invoicecloud.v2.seatstd;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.v2.TrainSeatGradeMap;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Turns the seat or cabin text of an order into the seat grade (er_seatgrade) of its vehicle
 * (er_vehicle number: 2 plane, 4 train), and finds trip areas of cities.
 */
public class TripVhcStdChangeUtils {

    private static final String SEAT_GRADE = "er_seatgrade";

    private TripVhcStdChangeUtils() {
    }

    /**
     * The seat grade the text stands for, as {grade name, vehicle number}: an enabled grade of the
     * vehicle whose name equals the text (train texts first normalised, "二等" gives "二等座"), else
     * the longest grade name the text contains, else the first grade whose name contains the text.
     * Null when nothing matches.
     */
    public static String[] getFuzzyMatchingVhcSeatGrade(String vhcName, String attribute) {
        if (vhcName == null || vhcName.trim().isEmpty() || "null".equals(vhcName) || attribute == null) {
            return null;
        }
        String text = "4".equals(attribute) ? TrainSeatGradeMap.getTargetSeatGrade(vhcName) : vhcName.trim();
        List<String> names = new ArrayList<>();
        for (DynamicObject grade : QueryServiceHelper.query(SEAT_GRADE, "name", new QFilter[]{
                new QFilter("vehicle.number", "=", attribute), new QFilter("enable", "=", "1")})) {
            String name = grade.getString("name");
            if (name != null && !name.isEmpty()) {
                names.add(name);
            }
        }
        String match = null;
        for (String name : names) {
            if (name.equals(text)) {
                return new String[]{name, attribute};
            }
            if (text.contains(name) && (match == null || name.length() > match.length())) {
                match = name;
            }
        }
        if (match == null) {
            for (String name : names) {
                if (name.contains(text)) {
                    match = name;
                    break;
                }
            }
        }
        return match == null ? null : new String[]{match, attribute};
    }

    /** The enabled seat grade with this name of the vehicle. */
    public static DynamicObject getMulSeatGradeBasedataId(String seatGradeName, String attribute) {
        return BusinessDataServiceHelper.loadSingleFromCache(SEAT_GRADE, new QFilter[]{
                new QFilter("name", "=", seatGradeName), new QFilter("vehicle.number", "=", attribute),
                new QFilter("enable", "=", "1")});
    }

    /** The first enabled trip area visible through the org filter whose cities hold the city. */
    public static DynamicObject getTripAreaByCityIdAndCompanyId(Long cityId, QFilter orgCtrlFilter) {
        if (cityId == null || cityId == 0L) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("enable", "=", "1"));
        if (orgCtrlFilter != null) {
            filters.add(orgCtrlFilter);
        }
        for (DynamicObject area : BusinessDataServiceHelper.load("er_triparea", "id,number,name,citysf7",
                filters.toArray(new QFilter[0]))) {
            if (!area.containsProperty("citysf7") || area.get("citysf7") == null) {
                continue;
            }
            for (DynamicObject row : area.getDynamicObjectCollection("citysf7")) {
                if (cityId.equals(ErCommonUtils.getPk(row.get("fbasedataid")))) {
                    return area;
                }
            }
        }
        return null;
    }
}
