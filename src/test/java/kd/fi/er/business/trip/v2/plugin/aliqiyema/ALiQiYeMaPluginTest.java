/*
 * Runs two methods of ALiQiYeMaPlugin through HostRunner against a fixed set of records and checks
 * the one-element lists they return.
 */
package kd.fi.er.business.trip.v2.plugin.aliqiyema;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

/** The Alipay enterprise-code values, as the sync's field mappings ask for them. */
class ALiQiYeMaPluginTest {

    private static Object run(String method, String context) throws Exception {
        // The field mapping names the server, and that server's only data mapping has datatype
        // er_dailyapplybill_rule for inner id 40. User 7 is enabled but also forbidden.
        String records = "{\"er_trip_fieldmapping\": [{\"id\": 1, \"server\": {\"id\": 9, \"number\": \"ALIQIYEMA\"}}],"
                + " \"er_tripsync_datamapping\": [{\"id\": 3, \"server\": \"ALIQIYEMA\", \"datatype\": \"er_dailyapplybill_rule\","
                + "  \"innerdataid\": 40, \"outdatanumber\": \"R40\"}],"
                + " \"er_dailyapplybill\": [{\"id\": 40}], \"bos_user\": [{\"id\": 7, \"enable\": \"1\", \"isforbidden\": true}]}";
        return HostRunner.run(ALiQiYeMaPlugin.class.getName(), JSON.parseObject("{\"records\": " + records + "}"),
                JSON.parseObject("{\"method\": \"" + method + "\", \"args\": [" + context + ", {\"traceid\": \"t1\"}]}"));
    }

    @Test
    void applyBillMapsToItsRuleAndAForbiddenUserIsLabelledDisabled() throws Exception {
        // billValue 40 of a daily application is looked up under the rule datatype, which gives
        // R40.
        assertEquals(List.of("R40"), run("getDataMappingIdById", "{\"bill\": {\"$record\": \"er_dailyapplybill\", \"id\": 40}, \"billValue\": 40,"
                + " \"params\": {\"fieldmap\": {\"$record\": \"er_trip_fieldmapping\", \"id\": 1}}}"));
        // With isforbidden true the user is labelled disable, even though enable is 1.
        assertEquals(List.of("disable"), run("getUserLable", "{\"bill\": {\"$record\": \"bos_user\", \"id\": 7}}"));
    }
}
