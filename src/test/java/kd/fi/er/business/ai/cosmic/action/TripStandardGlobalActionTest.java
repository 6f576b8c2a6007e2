/*
 * Checks the trip standard assistant, which gathers the enabled vehicle standards of the user's
 * company into one text answer under "tripStd". The user's department (org 200) leads up to the
 * company-pattern org 100 that created the standards. The second test turns on filtering by
 * reimbursement level through an er_stdconfig entry.
 */
package kd.fi.er.business.ai.cosmic.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;

/** The trip standard assistant lists the standards of the current user's company. */
class TripStandardGlobalActionTest {

    @BeforeEach
    void reset() {
        // Reset the store, the journal and the request context so the standards and config of one
        // test are not visible to the next.
        MemoryStore.clear();
        Journal.clear();
        RequestContext.set(new RequestContext());
    }

    @Test
    void vehicleStandardsOfMyCompanyWithTheirSeats() throws Exception {
        // Standard 1 is enabled and has two seat classes. Standard 2 is disabled ("0") and is
        // expected to be left out of the answer.
        String data = """
                {"context": {"user": {"id": 1001}, "org": {"id": 100}}, "records": {
                  "bos_org": [{"id": 100, "name": "Head office", "orgpattern": {"patterntype": "1"}},
                              {"id": 200, "name": "Sales", "parent": {"id": 100}}],
                  "bos_user": [{"id": 1001, "name": "Li Lei", "entryentity": [{"id": 1, "dpt": {"id": 200}, "ispartjob": false}]}],
                  "er_trip_vehicle_standard": [
                    {"id": 1, "enable": "1", "stardardtype": {"id": 1, "name": "Domestic"}, "vehicle": {"id": 2, "name": "Train"},
                     "createorg": {"id": 100}, "seats": [{"fbasedataid": {"id": 5, "name": "Second"}}, {"fbasedataid": {"id": 6, "name": "First"}}]},
                    {"id": 2, "enable": "0", "stardardtype": {"id": 1, "name": "Domestic"}, "vehicle": {"id": 3, "name": "Plane"},
                     "createorg": {"id": 100}}]}}
                """;
        Map<?, ?> result = (Map<?, ?>) HostRunner.run(CosmicGetTripStandardGlobalAction.class.getName(), JSON.parseObject(data),
                JSON.parseObject("{\"action\": \"getTripStandardGlobalAction\", \"params\": {}}"));
        // The answer has an empty hotel allowance section, then a numbered vehicle standard with
        // its business item, vehicle and seat classes joined by "、" in record order.
        assertEquals(Map.of("tripStd", "住宿补助标准：  交通工具标准：1.业务事项：Domestic  交通工具：Train  座位等级：Second、First。。"),
                result);
    }

    @Test
    void levelFilterKeepsTheStandardsOfMyReimbursementLevel() throws Exception {
        // Standard 1 lists levels 7 and 8. Standard 2 lists only level 7. The user's level at
        // company 100 is 8, through the er_reimbursesetting_rel record.
        String data = """
                {"context": {"user": {"id": 1001}, "org": {"id": 100}},
                 "fields": {"er_trip_vehicle_standard": {"reimburselevel_bill": {"entity": "er_reimburselevel", "multiple": true}}},
                 "records": {
                  "er_stdconfig": [{"id": 1, "key": "tripstand.query.filter", "value": "reimburselevel"}],
                  "bos_org": [{"id": 100, "name": "Head office", "orgpattern": {"patterntype": "1"}}],
                  "bos_user": [{"id": 1001, "entryentity": [{"id": 1, "dpt": {"id": 100}, "ispartjob": false}]}],
                  "er_reimburselevel": [{"id": 7, "name": "Manager"}, {"id": 8, "name": "Staff"}],
                  "er_reimbursesetting": [{"id": 1001, "auditstatus": "C", "enable": "1"}],
                  "er_reimbursesetting_rel": [{"id": 1, "user": 1001, "company": 100, "reimburselevel": 8}],
                  "er_trip_vehicle_standard": [
                    {"id": 1, "enable": "1", "stardardtype": {"id": 1, "name": "Domestic"}, "vehicle": {"id": 2, "name": "Train"},
                     "createorg": {"id": 100}, "reimburselevel_bill": [{"fbasedataid": {"id": 7}}, {"fbasedataid": {"id": 8}}]},
                    {"id": 2, "enable": "1", "stardardtype": {"id": 1, "name": "Domestic"}, "vehicle": {"id": 3, "name": "Plane"},
                     "createorg": {"id": 100}, "reimburselevel_bill": [{"fbasedataid": {"id": 7}}]}]}}
                """;
        Map<?, ?> result = (Map<?, ?>) HostRunner.run(CosmicGetTripStandardGlobalAction.class.getName(), JSON.parseObject(data),
                JSON.parseObject("{\"action\": \"getTripStandardGlobalAction\", \"params\": {}}"));
        // Only Train remains, because level 8 is not on Plane's list. With no seats recorded, the
        // seat section is empty.
        assertEquals(Map.of("tripStd", "住宿补助标准：  交通工具标准：1.业务事项：Domestic  交通工具：Train  座位等级：。。"), result);
    }
}
