// Stand-in for the platform: the OCR classifier of another app; it accepts files as a task and recognises none of them.
package kd.bos.host.services;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Journal;

public class OcrClassifierService {
    private static final AtomicLong TASKS = new AtomicLong();

    /** Registers the files as a task; the answer's "data" is the task id. */
    public String classifyFilesForOpenApi(String classifierNumber, Object urls) {
        String taskId = "ocr-task-" + TASKS.incrementAndGet();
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

    /** The result of a task: no OCR engine is present here, so no file is recognised. */
    public Map<String, Object> queryClassifyResult(String taskId) {
        JSONObject claData = new JSONObject();
        claData.put("claFileInfos", new com.alibaba.fastjson.JSONArray());
        claData.put("claRecoginzeDatas", new com.alibaba.fastjson.JSONArray());
        JSONObject data = new JSONObject();
        data.put("taskId", taskId);
        data.put("claData", claData);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("errorCode", "0");
        result.put("errorMsg", "");
        result.put("data", data.toJSONString());
        return result;
    }
}
