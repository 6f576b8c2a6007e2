/*
 * Checks TripBillTravelerUtils. One test sums planned days over a trip bill's rows. The other
 * builds the traveler picker's user filter from a company's multravelersrange parameter and runs
 * it with QueryServiceHelper against the users in MemoryStore.
 */
package kd.fi.er.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class TripBillTravelerUtilsTest {

    @BeforeEach
    void clearStore() {
        MemoryStore.clear();
    }

    @Test
    void planDaysAddUpTheTripRowsDays() {
        // Row one runs from 30 March to 2 April, which counts both ends as 4 days. Row two's
        // tripday of 2 is used instead of its 8-day span. Row three has no end date and adds
        // nothing, so the total is 6.
        DynamicObject bill = MemoryStore.fromJson("er_tripreqbill_inter", JSON.parseObject("{\"tripentry\": ["
                + " {\"startdate\": \"2024-03-30\", \"enddate\": \"2024-04-02\"},"
                + " {\"startdate\": \"2024-04-02\", \"enddate\": \"2024-04-09\", \"tripday\": 2},"
                + " {\"startdate\": \"2024-04-10\"}]}"));
        assertEquals(4 + 2, TripBillTravelerUtils.calPlanDaycount(bill));
    }

    /**
     * Looks up the company (null stays null) and always passes department 11. It returns the ids
     * of the bos_user rows the filter keeps.
     */
    private static List<Object> travelers(Long companyId) {
        DynamicObject company = companyId == null ? null : MemoryStore.find("bos_org", companyId);
        QFilter filter = TripBillTravelerUtils.getTravelerF7QFilter(company, MemoryStore.find("bos_org", 11L));
        return QueryServiceHelper.query("bos_user", "id", new QFilter[] {filter}).stream()
                .map(row -> row.get("id")).collect(Collectors.toList());
    }

    @Test
    void travelersComeFromTheDepartmentTheCompanyOrTheGroupAsTheCompanySays() {
        // Company 10 has departments 11 and 12, with range "1": its users are 1 and 2. Company 20
        // has department 21, with range "2": every user comes back. With no company, only
        // department 11's user 1 is returned.
        MemoryStore.load(JSON.parseObject("{\"bos_org\": [{\"id\": 10}, {\"id\": 11, \"parent\": {\"id\": 10}},"
                + " {\"id\": 12, \"parent\": {\"id\": 10}}, {\"id\": 20}, {\"id\": 21, \"parent\": {\"id\": 20}}],"
                + " \"bos_user\": [{\"id\": 1, \"entryentity\": [{\"dpt\": {\"id\": 11}}]},"
                + "  {\"id\": 2, \"entryentity\": [{\"dpt\": {\"id\": 12}}]}, {\"id\": 3, \"entryentity\": [{\"dpt\": {\"id\": 21}}]}],"
                + " \"er_sysparam\": [{\"id\": 1, \"org\": {\"id\": 10}, \"multravelersrange\": \"1\"},"
                + "  {\"id\": 2, \"org\": {\"id\": 20}, \"multravelersrange\": \"2\"}]}"));
        assertEquals(List.of(1L, 2L), travelers(10L));
        assertEquals(List.of(1L, 2L, 3L), travelers(20L));
        assertEquals(List.of(1L), travelers(null));
    }
}
