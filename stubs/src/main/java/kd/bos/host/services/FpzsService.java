// Stand-in for the platform: the invoice service of the invoice cloud app; it takes what bills send (states, vouchers) and holds no invoices, so it finds, checks, edits and recognises none.
package kd.bos.host.services;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.host.Journal;

public class FpzsService {
    private static final AtomicLong TASKS = new AtomicLong();

    public Map<String, Object> save(Map<String, Object> param) {
        return taken("save", param);
    }

    public Map<String, Object> delete(Map<String, Object> param) {
        return taken("delete", param);
    }

    public Map<String, Object> saveVoucher(Map<String, Object> param) {
        return taken("saveVoucher", param);
    }

    public Map<String, Object> deleteVoucher(Map<String, Object> param) {
        return taken("deleteVoucher", param);
    }

    public Map<String, Object> checkNew(Map<String, Object> param) {
        return answer("1001", "invoice " + param.get("serialNo") + " is not in the invoice cloud", null);
    }

    public Map<String, Object> editInvoice(Map<String, Object> param) {
        Journal.sent("imc/rim/FpzsService.editInvoice", param);
        return answer("1001", "invoice " + param.get("serialNo") + " is not in the invoice cloud", null);
    }

    public Map<String, Object> queryVerify(Map<String, Object> param) {
        return answer("0000", "no invoice found", new ArrayList<>());
    }

    public Map<String, Object> queryInvoiceAndFile(Map<String, Object> param) {
        return answer("0000", "no invoice found", new ArrayList<>());
    }

    public Map<String, Object> recognitionCheck(Map<String, Object> param) {
        return answer("1001", "no invoice recognised: no recognition engine is present here", null);
    }

    /** Takes the file as a task; the answer's data is the task id. */
    public Map<String, Object> asyncAiRecognition(Map<String, Object> param) {
        String taskId = "rim-task-" + TASKS.incrementAndGet();
        Journal.sent("imc/rim/FpzsService.asyncAiRecognition", param);
        return answer("0000", "", taskId);
    }

    /** The result of each task: no invoice recognised. */
    public Map<String, Object> getAiRecognitionResult(Map<String, Object> param) {
        Map<String, Object> data = new LinkedHashMap<>();
        Object taskIds = param.get("taskIds");
        if (taskIds instanceof Collection) {
            for (Object taskId : (Collection<?>) taskIds) {
                data.put(String.valueOf(taskId), new ArrayList<>());
            }
        }
        return answer("0000", "", data);
    }

    private static Map<String, Object> taken(String method, Map<String, Object> param) {
        Journal.sent("imc/rim/FpzsService." + method, param);
        return answer("0000", "", null);
    }

    static Map<String, Object> answer(String errcode, String description, Object data) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("errcode", errcode);
        result.put("description", description);
        if (data != null) {
            result.put("data", data);
        }
        return result;
    }
}
