/*
 * Runs getEmployeeIDByBill of DailyVehicleBillPlugin through HostRunner against one vehicle bill
 * and one sync setting.
 */
package kd.fi.er.business.trip.v2.plugin.dailyvehiclebill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

/** The employee numbers of a vehicle request, with the bill's maker when the sync setting asks for it. */
class DailyVehicleBillPluginTest {

    @Test
    void employeesAreTheFieldsEmployeeAndTheMaker() throws Exception {
        // The setting with value true makes the creator E1 count next to the applier that
        // billfield names.
        String records = "{\"er_tripsync_setting\": [{\"id\": 1, \"number\": \"ctrip_reqbill_DocumentMaker\", \"value\": \"true\"}],"
                + " \"er_dailyvehiclebill\": [{\"id\": 1, \"creator\": {\"id\": 1, \"number\": \"E1\"}, \"applier\": {\"id\": 2, \"number\": \"E2\"}}]}";
        Object numbers = HostRunner.run(DailyVehicleBillPlugin.class.getName(), JSON.parseObject("{\"records\": " + records + "}"),
                JSON.parseObject("{\"method\": \"getEmployeeIDByBill\", \"args\": [{\"bill\": {\"$record\": \"er_dailyvehiclebill\", \"id\": 1},"
                        + " \"billfield\": \"applier.number\"}, {\"traceid\": \"t1\"}]}"));
        // The comma-separated result is compared as a set, so the order of the two numbers is not
        // fixed.
        assertEquals(Set.of("E1", "E2"), Set.of(((String) numbers).split(",")));
    }
}
