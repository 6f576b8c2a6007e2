/*
 * Runs getCostCenterDetail and getVehicle of TtripPlugin through HostRunner against a server, a
 * field mapping and one trip request; the trace object also carries billno SQ-5.
 */
package kd.fi.er.business.trip.v2.plugin.ttrip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

/** The T-trip request values (cost centre of the cost company and department, vehicle code), as the field mappings ask for them. */
class TtripPluginTest {

    private static Object run(String method, String context) throws Exception {
        // The request has a distinct cost company, cost department, company and org, so each
        // expectation shows which of them was read.
        String records = "{\"er_biz_info\": [{\"id\": 9, \"number\": \"CHAILVYIHAO\"}],"
                + " \"er_trip_fieldmapping\": [{\"id\": 1, \"number\": \"FM1\", \"server\": {\"id\": 9, \"number\": \"CHAILVYIHAO\"}}],"
                + " \"er_tripreqbill\": [{\"id\": 5, \"billno\": \"SQ-5\", \"costcompany\": {\"id\": 300, \"name\": \"Cost Co\"},"
                + "  \"costdept\": {\"id\": 310, \"name\": \"Cost Dept\"}, \"company\": {\"id\": 400, \"name\": \"Co\"}, \"org\": {\"id\": 410, \"name\": \"Org\"}}]}";
        return HostRunner.run(TtripPlugin.class.getName(), JSON.parseObject("{\"records\": " + records + "}"),
                JSON.parseObject("{\"method\": \"" + method + "\", \"args\": [" + context + ", {\"traceid\": \"t1\", \"billno\": \"SQ-5\"}]}"));
    }

    @Test
    void costCentreIsTheCostCompanyAndDepartmentAndOtherVehiclesAreThree() throws Exception {
        // Left open after "costCenter." so each call appends a field name and closes the context.
        String context = "{\"params\": {\"fieldmap\": {\"$record\": \"er_trip_fieldmapping\", \"id\": 1}},"
                + " \"bill\": {\"$record\": \"er_tripreqbill\", \"id\": 5}, \"jsonfield\": \"costCenter.";
        // settlementEntityName gives the cost company's name.
        assertEquals("Cost Co", run("getCostCenterDetail", context + "settlementEntityName\"}"));
        // costCenterNo gives the cost department's id, returned as a long.
        assertEquals(310L, run("getCostCenterDetail", context + "costCenterNo\"}"));
        // billValue 5 gives vehicle code 3.
        assertEquals("3", run("getVehicle", "{\"billValue\": 5}"));
    }
}
