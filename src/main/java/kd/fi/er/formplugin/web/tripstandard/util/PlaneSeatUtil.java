/*
 * Seat grades (er_seatgrade base data) of a vehicle: the attribute of a trip expense item is the
 * number of its vehicle (er_vehicle: 2 plane, 4 train, 7 ship).
 */
package kd.fi.er.formplugin.web.tripstandard.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PlaneSeatUtil {

    private PlaneSeatUtil() {
    }

    /** The enabled seat grades of the vehicle whose names are among seatNames. */
    public static DynamicObject[] findSeatByAttribute(String attribute, Set<String> seatNames) {
        if (attribute == null || seatNames == null || seatNames.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load("er_seatgrade", "id,number,name,vehicle", new QFilter[]{
                new QFilter("vehicle.number", "=", attribute), new QFilter("name", "in", seatNames),
                new QFilter("enable", "=", "1")});
    }
}
