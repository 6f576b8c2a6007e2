// Stand-in for the platform: the OCR classifier of another app; it takes files as a task and answers with the
// classifications the data file gives for them ("ocrClassifications", by the file's url or name, or by task id), and
// recognises no other file.
package kd.bos.host.services;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Journal;

public class OcrClassifierService {
    private static final AtomicLong TASKS = new AtomicLong();

    /** Registers the files as a task; the answer's "data" is the task id. */
    public String classifyFilesForOpenApi(String classifierNumber, Object urls) {
        String taskId = "ocr-task-" + TASKS.incrementAndGet();
        ServiceData.TASKS.put(taskId, urls);
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("classifierNumber", classifierNumber);
        call.put("urls", urls);
        call.put("taskId", taskId);
        Journal.sent("ai/cvp/OcrClassifierService.classifyFilesForOpenApi", call);
        JSONObject result = new JSONObject();
        result.put("errorCode", "0");
        result.put("data", taskId);
        return result.toJSONString();
    }

    /** The result of a task: each of its files that a classification is given for, and the ones given under its id. */
    public Map<String, Object> queryClassifyResult(String taskId) {
        JSONArray infos = new JSONArray();
        JSONArray datas = new JSONArray();
        Object urls = ServiceData.TASKS.get(taskId);
        for (Object o : ServiceData.ocrClassifications) {
            JSONObject cla = (JSONObject) o;
            Object url = taskId.equals(cla.getString("taskId")) ? cla.get("file") : sentFile(urls, cla.get("file"));
            if (url != null) {
                String status = cla.getString("status") == null ? "success" : cla.getString("status");
                String path = url.toString();
                JSONObject info = new JSONObject();
                info.put("imageId", cla.get("file"));
                info.put("imageName", path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('=')) + 1));
                info.put("imagePath", path);
                info.put("originalFileUrl", path);
                info.put("status", status);
                infos.add(info);
                datas.add(recognised(cla, status));
            }
        }
        JSONObject claData = new JSONObject();
        claData.put("claFileInfos", infos);
        claData.put("claRecoginzeDatas", datas);
        JSONObject data = new JSONObject();
        data.put("taskId", taskId);
        data.put("claData", claData);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("errorCode", "0");
        result.put("errorMsg", "");
        result.put("data", data.toJSONString());
        return result;
    }

    /** The engine's form of a classification: its fields by number ("llmSeq"), their texts, and the table rows ("t1"). */
    private static JSONObject recognised(JSONObject cla, String status) {
        JSONArray seq = new JSONArray();
        Map<String, String> numbers = new HashMap<>();
        JSONObject info = new JSONObject();
        JSONObject fields = cla.getJSONObject("fields");
        if (fields != null) {
            fields.forEach((name, text) -> info.put(number(name, numbers, seq), List.of(Map.of("text", text))));
        }
        JSONArray rows = new JSONArray();
        JSONArray given = cla.getJSONArray("rows");
        for (int i = 0; given != null && i < given.size(); i++) {
            JSONObject row = new JSONObject();
            given.getJSONObject(i).forEach((name, text) -> row.put(number(name, numbers, seq), Map.of("text", text)));
            rows.add(row);
        }
        JSONObject tie = new JSONObject();
        tie.put("llmSeq", seq);
        tie.put("llmInfo", info);
        tie.put("llmTableInfo", Map.of("t1", rows));
        JSONObject data = new JSONObject();
        data.put("status", status);
        data.put("templateName", cla.get("templateName"));
        data.put("templateType", cla.get("templateName"));
        data.put("tieResult", tie);
        return data;
    }

    /** The url of the task that is that file; null when the task has none. */
    private static Object sentFile(Object urls, Object file) {
        for (Object sent : urls instanceof Collection ? (Collection<?>) urls : List.of()) {
            if (ServiceData.sameFile(sent, file)) {
                return sent;
            }
        }
        return null;
    }

    private static String number(String name, Map<String, String> numbers, JSONArray seq) {
        return numbers.computeIfAbsent(name, k -> {
            String number = "f" + (seq.size() + 1);
            seq.add(Map.of("extractFieldName", k, "extractNum", number));
            return number;
        });
    }
}
