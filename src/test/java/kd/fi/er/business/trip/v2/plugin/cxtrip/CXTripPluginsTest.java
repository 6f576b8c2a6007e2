/*
 * Runs two methods each of CXTripPlugin and CXTripOrderAndCheckingPlugin through HostRunner
 * against a field mapping for the hotel checking bill and one such bill.
 */
package kd.fi.er.business.trip.v2.plugin.cxtrip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

/** The CHENGXI field values, as the sync's field mappings ask for them. */
class CXTripPluginsTest {

    private static Object run(Class<?> plugin, String method, String context) throws Exception {
        // The mapping's function number er_hotelcheckingbill decides the prefix of the checking
        // number.
        String records = "{\"er_trip_fieldmapping\": [{\"id\": 1, \"function\": {\"id\": 5, \"number\": \"er_hotelcheckingbill\"}}],"
                + " \"er_hotelcheckingbill\": [{\"id\": 2, \"batchno\": \"B01\"}]}";
        return HostRunner.run(plugin.getName(), JSON.parseObject("{\"records\": " + records + "}"),
                JSON.parseObject("{\"method\": \"" + method + "\", \"args\": [" + context + ", {\"traceid\": \"t1\"}]}"));
    }

    @Test
    void masterDataValuesCountLevelsAndCutTheCountryCode() throws Exception {
        // The level given as sequence 2 comes back one higher, as 3.
        assertEquals(3, run(CXTripPlugin.class, "getSequence", "{\"params\": {\"sequence\": 2}}"));
        // Only the part of CN-China before the dash is kept.
        assertEquals("CN", run(CXTripPlugin.class, "getCXCountryCode", "{\"billValue\": \"CN-China\"}"));
    }

    @Test
    void checkingNumberIsTheBillKindAndBatchAndVehicleStatusIsItsKey() throws Exception {
        // HOTEL, taken from the mapping's function, followed by the bill's batchno B01.
        assertEquals("HOTELB01", run(CXTripOrderAndCheckingPlugin.class, "getCheckingNum",
                "{\"params\": {\"fieldmap\": {\"$record\": \"er_trip_fieldmapping\", \"id\": 1}},"
                + " \"dynamicObject\": {\"$record\": \"er_hotelcheckingbill\", \"id\": 2}}"));
        // Status letter B maps to 2.
        assertEquals("2", run(CXTripOrderAndCheckingPlugin.class, "getVehicleOrderStatus", "{\"jsonvalue\": \"B\"}"));
    }
}
