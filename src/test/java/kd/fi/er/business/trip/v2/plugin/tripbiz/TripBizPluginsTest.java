/*
 * Runs TripBizPlugin and TripBizOrderAndCheckingPlugin methods through HostRunner against one
 * shared set of records. The records hold a billing-method setting, a hotel checking-bill mapping
 * with its bill, a country, and a user with two department rows.
 */
package kd.fi.er.business.trip.v2.plugin.tripbiz;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

/** The TripBiz values, outgoing (employee push) and incoming (checking bills), as the field mappings ask for them. */
class TripBizPluginsTest {

    /**
     * User 7's first department row is a part-time job and the second is the main one; country 86
     * has the two-letter code JP.
     */
    private static final String RECORDS = "{"
            + "\"er_tripsync_setting\": [{\"id\": 1, \"number\": \"TripBiz_Billing_method\", \"value\": \"2\"}],"
            + "\"er_trip_fieldmapping\": [{\"id\": 1, \"function\": {\"id\": 5, \"number\": \"er_hotelcheckingbill\"}}],"
            + "\"er_hotelcheckingbill\": [{\"id\": 2, \"batchno\": \"kd_synchotelbiz_20240301\"}],"
            + "\"bd_country\": [{\"id\": 86, \"twocountrycode\": \"JP\"}],"
            + "\"bos_user\": [{\"id\": 7, \"entryentity\": [{\"id\": 71, \"ispartjob\": true, \"dpt\": {\"id\": 1, \"name\": \"Part\"}},"
            + "  {\"id\": 72, \"ispartjob\": false, \"dpt\": {\"id\": 2, \"name\": \"Finance\"}}]}]}";

    private static Object run(Class<?> plugin, String method, String context) throws Exception {
        return HostRunner.run(plugin.getName(), JSON.parseObject("{\"records\": " + RECORDS + "}"),
                JSON.parseObject("{\"method\": \"" + method + "\", \"args\": [" + context + ", {\"traceid\": \"t1\"}]}"));
    }

    @Test
    void employeeGoesWithTheMainDepartmentAndTheLanguageOfTheCountry() throws Exception {
        // The row with ispartjob false is chosen even though it comes second.
        assertEquals("Finance", run(TripBizPlugin.class, "getDept1", "{\"bill\": {\"$record\": \"bos_user\", \"id\": 7}}"));
        // billValue 86 picks the country whose two-letter code JP gives the language tag ja-JP.
        assertEquals("ja-JP", run(TripBizPlugin.class, "getNoticeLanguage", "{\"billValue\": 86}"));
    }

    @Test
    void checkingNumberAndPeriodComeFromTheBatch() throws Exception {
        String checking = "\"dynamicObject\": {\"$record\": \"er_hotelcheckingbill\", \"id\": 2}";
        // HOTEL, taken from the mapping's function, followed by the whole batchno.
        assertEquals("HOTELkd_synchotelbiz_20240301", run(TripBizOrderAndCheckingPlugin.class, "getCheckingNum",
                "{\"params\": {\"fieldmap\": {\"$record\": \"er_trip_fieldmapping\", \"id\": 1}}, " + checking + "}"));
        // The period is the year and month of the date at the end of batchno, joined by a dot.
        assertEquals("2024.03", run(TripBizOrderAndCheckingPlugin.class, "getPeriod", "{" + checking + "}"));
    }
}
