/*
 * Calls TripCommonUtil.invoke through HostRunner with a server number, a function and a parameter
 * map, and checks the per-mapping results it returns. The disabled mapping of that function yields
 * a failure message, and the enabled one yields its plugin's return value. A mapping of another
 * function yields no result at all.
 */
package kd.fi.er.business.trip.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;

/** Invoke runs the field mappings of a server's function in synctype order, each through its "Class#method" plugin. */
class TripCommonUtilTest {

    /** A plugin as a field mapping names it (classforname). */
    public static class EchoPlugin {
        public Object execute(Map<String, Object> params) {
            // Returns the mapping number and the billno parameter, for example M2:SQ-1, so each
            // result shows which mapping ran with which parameters.
            return ((DynamicObject) params.get("fieldmap")).getString("number") + ":" + params.get("billno");
        }
    }

    @Test
    void invokeRunsTheEnabledMappingsOfTheFunctionAndReportsTheDisabledOnes() throws Exception {
        String server = "{\"id\": 5, \"number\": \"ctrip\", \"enable\": true}";
        // Class.getName gives the nested class's binary name, with a dollar sign before
        // EchoPlugin, and that is the form this plugin string carries.
        String plugin = EchoPlugin.class.getName() + "#execute";
        String records = "{\"er_trip_fieldmapping\": ["
                + " {\"id\": 1, \"number\": \"M2\", \"server\": " + server + ", \"function\": \"tripReqBillInvoke\", \"synctype\": \"2\","
                + "  \"enable\": \"1\", \"classforname\": \"" + plugin + "\"},"
                + " {\"id\": 2, \"number\": \"M1\", \"server\": " + server + ", \"function\": \"tripReqBillInvoke\", \"synctype\": \"1\","
                + "  \"enable\": \"0\", \"classforname\": \"" + plugin + "\"},"
                + " {\"id\": 3, \"number\": \"M0\", \"server\": " + server + ", \"function\": \"orgInvoke\", \"synctype\": \"1\","
                + "  \"enable\": \"1\", \"classforname\": \"" + plugin + "\"}]}";
        List<?> results = (List<?>) HostRunner.run(TripCommonUtil.class.getName(), JSON.parseObject("{\"records\": " + records + "}"),
                JSON.parseObject("{\"method\": \"invoke\", \"args\": [\"ctrip\", \"tripReqBillInvoke\", null, null, {\"billno\": \"SQ-1\"}]}"));
        // M1 (synctype 1) comes before M2 (synctype 2) even though it is listed second. M0 is left
        // out because its function is orgInvoke.
        assertEquals(2, results.size());
        // The failure entry carries success false and a message naming the disabled mapping M1.
        assertEquals(Map.of("success", false, "msg", "商旅集成,字段映射{M1}未启用。"), results.get(0));
        assertEquals(Map.of("success", true, "data", "M2:SQ-1"), results.get(1));
    }
}
