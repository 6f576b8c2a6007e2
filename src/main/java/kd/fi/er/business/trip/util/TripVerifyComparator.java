/*
 * Compares two records (a checking record and its order) on a list of properties. Each row names
 * the property on the first record and, when it has a second name, on the other one. References
 * compare by id and numbers by value; the result is 0 when all agree, else the first difference.
 */
package kd.fi.er.business.trip.util;

import java.math.BigDecimal;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;

public class TripVerifyComparator implements Comparator<DynamicObject> {

    private final String[][] props;

    public TripVerifyComparator(String[][] props) {
        this.props = props;
    }

    @Override
    public int compare(DynamicObject a, DynamicObject b) {
        for (String[] prop : props) {
            int result = compareValue(a.get(prop[0]), b.get(prop.length > 1 ? prop[1] : prop[0]));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static int compareValue(Object x, Object y) {
        x = x instanceof DynamicObject ? ((DynamicObject) x).getPkValue() : x;
        y = y instanceof DynamicObject ? ((DynamicObject) y).getPkValue() : y;
        if (x == null || y == null) {
            return x == y ? 0 : x == null ? -1 : 1;
        }
        if (x instanceof Number && y instanceof Number) {
            return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString()));
        }
        return x.toString().compareTo(y.toString());
    }
}
