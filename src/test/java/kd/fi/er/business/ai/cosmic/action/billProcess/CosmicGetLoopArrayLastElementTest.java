/*
 * Checks the action that takes the last element of each array it is given and returns them as one
 * map. The records and the input are read from JSON files in the "examples" directory, relative to
 * the working directory. The second test reuses the same input with its entityArr parameter
 * replaced by an empty array.
 */
package kd.fi.er.business.ai.cosmic.action.billProcess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class CosmicGetLoopArrayLastElementTest {

    /**
     * Reads and parses one example file. Path.of resolves "examples" against the current working
     * directory.
     */
    private static JSONObject example(String name) throws Exception {
        return JSON.parseObject(Files.readString(Path.of("examples", name)));
    }

    private static Map<?, ?> run(JSONObject input) throws Exception {
        return (Map<?, ?>) HostRunner.run(CosmicGetLoopArrayLastElement.class.getName(), example("data.json"), input);
    }

    @Test
    void returnsTheLastElementOfEachArray() throws Exception {
        // The result is expected to hold exactly three keys: the entity, the bill number and an
        // errorMsg key.
        Map<?, ?> result = run(example("loop-array-input.json"));
        assertEquals("er_tripreimbursebill", result.get("entity"));
        assertEquals("CLBX-0002", result.get("billno"));
        assertTrue(result.containsKey("errorMsg"));
        // errorMsg is present as a key but holds null, because the text "null" in the input is
        // turned into a real null.
        assertNull(result.get("errorMsg"), "the text \"null\" becomes a real null");
        assertEquals(3, result.size());
    }

    @Test
    void anEmptyArrayGivesAnEmptyMap() throws Exception {
        JSONObject input = example("loop-array-input.json");
        // entityArr is a JSON array held as a string, so an empty list is written as the text
        // "[]".
        input.getJSONObject("params").put("entityArr", "[]");
        assertTrue(run(input).isEmpty());
    }
}
