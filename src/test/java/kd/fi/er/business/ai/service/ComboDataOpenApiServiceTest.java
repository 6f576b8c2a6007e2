/*
 * Runs the combo-data service's queryComboData call for a field of the trip request bill and
 * checks the items it returns as value and name pairs. The vehicle field, seeded under the trip
 * entry, should give its two items in order. A field with no item list should give an empty list.
 */
package kd.fi.er.business.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.fi.er.business.ai.service.dto.ComboDataDTO;

/** The drop-down items of a bill's field, read in a server-side view of a new bill. */
class ComboDataOpenApiServiceTest {

    private static List<?> items(String field) throws Exception {
        String data = """
                {"context": {"user": {"id": 1001}},
                 "fields": {"er_tripreqbill": {"tripentry.vehicle": {"items": [{"value": "1", "name": "Plane"},
                                                                               {"value": "2", "name": "Train"}]}}},
                 "records": {"bos_user": [{"id": 1001, "name": "Li"}]}}
                """;
        // The args are the field name, the bill type, null and user 1001, the same id the context
        // holds. The field is passed bare, without the entry prefix used in the field data.
        String input = "{\"method\": \"queryComboData\", \"args\": [\"" + field + "\", \"er_tripreqbill\", null, 1001]}";
        return (List<?>) HostRunner.run(ComboDataOpenApiService.class.getName(), JSON.parseObject(data), JSON.parseObject(input));
    }

    @Test
    void theItemsOfAnEntryFieldAndNoneOfAnUnknownField() throws Exception {
        List<?> vehicles = items("vehicle");
        assertEquals(List.of("1:Plane", "2:Train"),
                vehicles.stream().map(i -> ((ComboDataDTO) i).getValue() + ":" + ((ComboDataDTO) i).getName()).toList());
        assertEquals(List.of(), items("seat"));
    }
}
