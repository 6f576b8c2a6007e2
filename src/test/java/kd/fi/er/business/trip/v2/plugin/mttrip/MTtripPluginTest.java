/*
 * Runs two MTtripPlugin methods through HostRunner against admin divisions, a trip request with
 * one trip row and a daily application with three expense rows.
 */
package kd.fi.er.business.trip.v2.plugin.mttrip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

/** The Meituan request values (cities of both trip ends, approved meal amount), as the sync's field mappings ask for them. */
class MTtripPluginTest {

    private static Object run(String method, String context) throws Exception {
        // Division 3 is not used by the trip row, so it must not appear among the cities.
        String records = "{\"bd_admindivision\": [{\"id\": 1, \"areacode\": \"440300\", \"name\": \"Shenzhen\"},"
                + "  {\"id\": 2, \"areacode\": \"110000\", \"name\": \"Beijing\"}, {\"id\": 3, \"areacode\": \"310000\", \"name\": \"Shanghai\"}],"
                + " \"er_tripreqbill\": [{\"id\": 5, \"tripentry\": [{\"id\": 51, \"from\": {\"id\": 1}, \"to\": {\"id\": 2}}]}],"
                + " \"er_dailyapplybill\": [{\"id\": 6, \"expenseentryentity\": [{\"id\": 61, \"treatway\": \"1\", \"expeapproveamount\": 120.00},"
                + "  {\"id\": 62, \"treatway\": \"2\", \"expeapproveamount\": 80.00}, {\"id\": 63, \"treatway\": \"1\", \"expeapproveamount\": 30.50}]}]}";
        return HostRunner.run(MTtripPlugin.class.getName(), JSON.parseObject("{\"records\": " + records + "}"),
                JSON.parseObject("{\"method\": \"" + method + "\", \"args\": [" + context + ", {\"traceid\": \"t1\"}]}"));
    }

    @Test
    void citiesOfBothTripEndsAndTheApprovedMealAmount() throws Exception {
        // billfield names only the from side, yet the expected set holds both ends of the row.
        Object cities = run("getIdStrByBill", "{\"bill\": {\"$record\": \"er_tripreqbill\", \"id\": 5}, \"billfield\": \"tripentry.from.id\"}");
        // Each city is a map of area code and name; the result is compared as a set, so order is
        // free.
        assertEquals(Set.of(Map.of("cityId", "440300", "cityName", "Shenzhen"), Map.of("cityId", "110000", "cityName", "Beijing")),
                new HashSet<>((Set<?>) cities));
        // Rows with treatway 1 are summed, 120.00 + 30.50 = 150.50; the 80.00 row with treatway 2
        // is left out.
        BigDecimal amount = (BigDecimal) run("limitAmount", "{\"bill\": {\"$record\": \"er_dailyapplybill\", \"id\": 6}}");
        // compareTo ignores the scale of the sum.
        assertEquals(0, new BigDecimal("150.50").compareTo(amount));
    }
}
