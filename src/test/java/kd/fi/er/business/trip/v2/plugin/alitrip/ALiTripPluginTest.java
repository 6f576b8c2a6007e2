/*
 * Runs two ALiTripPlugin methods through HostRunner against one trip request with two trip rows.
 */
package kd.fi.er.business.trip.v2.plugin.alitrip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

/** The Ali-trip request values, as the sync's field mappings ask for them. */
class ALiTripPluginTest {

    private static Object run(String method, String context) throws Exception {
        // Row 11 goes from SZX to PEK, and row 12 goes from PEK to a city with an empty area code.
        String records = "{\"er_tripreqbill\": [{\"id\": 1, \"billno\": \"SQ-1\", \"costcompany\": {\"id\": 300},"
                + " \"tripentry\": [{\"id\": 11, \"from\": {\"id\": 1, \"areacode\": \"SZX\"}, \"to\": {\"id\": 2, \"areacode\": \"PEK\"}},"
                + "  {\"id\": 12, \"from\": {\"id\": 2, \"areacode\": \"PEK\"}, \"to\": {\"id\": 3, \"areacode\": \"\"}}]}]}";
        return HostRunner.run(ALiTripPlugin.class.getName(), JSON.parseObject("{\"records\": " + records + "}"),
                JSON.parseObject("{\"method\": \"" + method + "\", \"args\": [" + context + ", {\"traceid\": \"t1\"}]}"));
    }

    @Test
    void cityCodesSkipBlanksAndTheCostCentreIsTheCostCompanyOfTheNamedRequest() throws Exception {
        // Codes are taken as from, then to, of each row in order, and joined with a full-width
        // comma; the empty code of row 12's destination is left out, which leaves three codes.
        assertEquals("SZX，PEK，PEK", run("getTripCityCodeStr", "{\"bill\": {\"$record\": \"er_tripreqbill\", \"id\": 1}}"));
        // The request is found by billno SQ-1 from params, and its costcompany id 300 comes back
        // as a long.
        assertEquals(300L, run("getLoginCostCenter", "{\"params\": {\"applyBillNumber\": \"SQ-1\"}}"));
    }
}
