/*
 * Calls the department service's queryOrgByName with the fragment Sales and user 1001, and
 * compares the JSON of its answer with an expected tree. Of the three seeded organisations, only
 * Sales east both matches and is enabled; Sales west matches but has enable 0. The structure rows
 * make head office the parent of both sales units. That is why head office is the sole ancestor
 * and is marked as having children, while Sales east has none.
 */
package kd.fi.er.business.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;

/** Departments found by name, with whether they have children and their chain of superiors. */
class DeptOpenApiServiceTest {

    /**
     * Resetting the store, journal and request context keeps each test's records separate.
     */
    @BeforeEach
    void reset() {
        MemoryStore.clear();
        Journal.clear();
        RequestContext.set(new RequestContext());
    }

    @Test
    void enabledDepartmentsOfTheDefaultStructureMatchingTheName() throws Exception {
        String data = """
                {"context": {"user": {"id": 1001}}, "records": {
                  "bos_org": [
                    {"id": 100, "number": "HQ", "name": "Head office", "enable": "1", "status": "C", "structure": [{"view": {"number": "01"}}]},
                    {"id": 200, "number": "S1", "name": "Sales east", "enable": "1", "status": "C", "structure": [{"view": {"number": "01"}}]},
                    {"id": 300, "number": "S2", "name": "Sales west", "enable": "0", "status": "C", "structure": [{"view": {"number": "01"}}]}],
                  "bos_org_structure": [
                    {"id": 1, "org": {"id": 200}, "parent": {"id": 100}, "view": {"number": "01"}},
                    {"id": 2, "org": {"id": 300}, "parent": {"id": 100}, "view": {"number": "01"}}]}}
                """;
        List<?> result = (List<?>) HostRunner.run(DeptOpenApiService.class.getName(), JSON.parseObject(data),
                JSON.parseObject("{\"method\": \"queryOrgByName\", \"args\": [\"Sales\", 1001]}"));
        // The result is serialised with WriteMapNullValue so the ancestor's null ancestors field
        // is kept and compared. Ids are expected back as strings.
        assertEquals(JSON.parseArray("""
                [{"id": "200", "code": "S1", "name": "Sales east", "hasChildren": false,
                  "ancestors": [{"id": "100", "code": "HQ", "name": "Head office", "hasChildren": true, "ancestors": null}]}]
                """), JSON.parseArray(JSON.toJSONString(result, SerializerFeature.WriteMapNullValue)));
    }
}
