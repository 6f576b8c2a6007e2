/*
 * Runs the Ctrip China city sync in the host against a loopback server that answers /city with one
 * city, then checks the request it received and the er_city records left in the in-memory store.
 * The er_trip_fieldmapping record routes a pull to /city through PullInvoke#execute. The sync
 * stamps the code, city id and pinyin of the answer's city onto the matching er_city record.
 * Shanghai (102) has no counterpart in the answer and keeps a null code.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.host.MemoryStore;
import kd.fi.er.business.trip.v2.server.SupplierStandIn;

/** The Ctrip city sync runs the supplier's city mapping and stamps the cities of its answer onto er_city. */
class CTripCityChinaInvokeTest {

    @Test
    void citiesOfTheSupplierAnswerAreMatchedAndSaved() throws Exception {
        // try-with-resources closes the loopback server even when an assertion fails.
        try (SupplierStandIn ctrip = new SupplierStandIn()) {
            // Only /city has a reply, and its single CityList entry carries the code BJS, cityID 1
            // and namePinyin beijing that the assertions below expect on er_city 101.
            ctrip.replies.put("/city", "{\"Status\": {\"Success\": true}, \"CityList\": [{\"name\": \"北京\", \"name_En\": \"Bei-jing\","
                    + " \"countryName\": \"中国\", \"code\": \"BJS\", \"cityID\": 1, \"namePinyin\": \"beijing\"}]}");
            // One query entry with jsonfield and billfield both set to all; the assertion below
            // expects the request body's all field to be "false".
            String entries = "[{\"id\": 1, \"maptype\": \"query\", \"jsonfield\": \"all\", \"billfield\": \"all\"}]";
            String records = "{\"er_trip_fieldmapping\": [" + ctrip.mapping("XIECHENG", "C_City", "tripCityInvoke",
                    "kd.fi.er.business.trip.v2.function.PullInvoke#execute", "pull", "/city", entries) + "],"
                    + " \"er_city\": [{\"id\": 101, \"admindivisionid\": {\"id\": 101, \"name\": \"北京\", \"fullspell\": \"Beijing\","
                    + " \"country\": {\"id\": 1, \"name\": \"中国\"}}}, {\"id\": 102, \"admindivisionid\": {\"id\": 102,"
                    + " \"name\": \"上海\", \"fullspell\": \"Shanghai\", \"country\": {\"id\": 1, \"name\": \"中国\"}}}]}";
            JSONObject input = JSON.parseObject("{\"method\": \"execute\", \"args\": [{}]}");

            // User id 7 runs the call, the records seed the in-memory store the sync reads and
            // writes, and the input calls execute with one empty argument map.
            HostRunner.run(CTripCityChinaInvoke.class.getName(), JSON.parseObject("{\"context\": {\"user\": {\"id\": 7}},"
                    + " \"records\": " + records + "}"), input);

            assertEquals("false", JSON.parseObject(ctrip.received.get("/city")).getString("all"));
            List<DynamicObject> cities = MemoryStore.records("er_city");
            DynamicObject beijing = cities.stream().filter(c -> c.getLong("id") == 101L).findFirst().get();
            assertEquals("BJS", beijing.getString("code"));
            assertEquals(1, beijing.getInt("cityid"));
            assertEquals("beijing", beijing.getString("namepinyin"));
            // er_city 102 has no counterpart in the answer, so no code is written onto it.
            assertEquals(null, cities.stream().filter(c -> c.getLong("id") == 102L).findFirst().get().getString("code"));
        }
    }
}
