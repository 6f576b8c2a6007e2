// Stand-in for the platform: the invoice service of the invoice cloud app; it holds the invoices the data file gives
// ("invoiceCloud"), finds, checks, edits and recognises them (an invoice is recognised in the file it is given for,
// and is a result of the task it names), and keeps the bill and voucher that the bills' status and voucher calls link
// to them; a bill's attachments are the files of its invoices.
package kd.bos.host.services;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Journal;

public class FpzsService {
    private static final AtomicLong TASKS = new AtomicLong();

    /** A bill's status update: its invoices get the bill (id, number, entity) and the status. */
    public Map<String, Object> save(Map<String, Object> param) {
        for (Object row : list(param.get("invoiceData"))) {
            JSONObject invoice = ServiceData.invoice(((Map<?, ?>) row).get("serialNo"));
            if (invoice != null) {
                for (String key : new String[]{"billId", "billNo", "entityId", "status"}) {
                    invoice.put(key, param.get(key));
                }
            }
        }
        return taken("save", param);
    }

    /** Unlinks the invoices of the bill. */
    public Map<String, Object> delete(Map<String, Object> param) {
        for (Object o : ServiceData.invoicesWith("billId", param.get("billId"))) {
            JSONObject invoice = (JSONObject) o;
            if (String.valueOf(param.get("entityId")).equals(invoice.getString("entityId"))) {
                invoice.keySet().removeAll(List.of("billId", "billNo", "entityId", "status"));
            }
        }
        return taken("delete", param);
    }

    public Map<String, Object> saveVoucher(Map<String, Object> param) {
        Map<?, ?> voucher = param.get("voucherInfo") instanceof Map ? (Map<?, ?>) param.get("voucherInfo") : Map.of();
        for (Object o : ServiceData.invoices(param.get("serialNoArray"))) {
            ((JSONObject) o).put("vouchId", voucher.get("vouchId"));
            ((JSONObject) o).put("vouchNo", voucher.get("vouchNo"));
        }
        return taken("saveVoucher", param);
    }

    public Map<String, Object> deleteVoucher(Map<String, Object> param) {
        for (Object o : ServiceData.invoices(param.get("serialNoArray"))) {
            ((JSONObject) o).keySet().removeAll(List.of("vouchId", "vouchNo"));
        }
        return taken("deleteVoucher", param);
    }

    public Map<String, Object> checkNew(Map<String, Object> param) {
        JSONObject invoice = ServiceData.invoice(param.get("serialNo"));
        return invoice == null ? answer("1001", "invoice " + param.get("serialNo") + " is not in the invoice cloud", null)
                : answer("0000", "", List.of(invoice));
    }

    /** Changes the given (non-null) fields of the invoice. */
    public Map<String, Object> editInvoice(Map<String, Object> param) {
        Journal.sent("imc/rim/FpzsService.editInvoice", param);
        JSONObject invoice = ServiceData.invoice(param.get("serialNo"));
        if (invoice == null) {
            return answer("1001", "invoice " + param.get("serialNo") + " is not in the invoice cloud", null);
        }
        param.forEach((k, v) -> {
            if (v != null) {
                invoice.put(k, v);
            }
        });
        return answer("0000", "", null);
    }

    public Map<String, Object> queryVerify(Map<String, Object> param) {
        return queryInvoiceAndFile(param);
    }

    /** The invoices of those serial numbers, and as attachments the files of the invoices linked to the bill. */
    public Map<String, Object> queryInvoiceAndFile(Map<String, Object> param) {
        List<Object> found = ServiceData.invoices(param.get("serialNos"));
        Map<String, Object> answer = answer("0000", found.isEmpty() ? "no invoice found" : "", found);
        List<Object> attachments = new ArrayList<>();
        for (Object o : ServiceData.invoicesWith("billId", param.get("billId"))) {
            JSONObject invoice = (JSONObject) o;
            if (invoice.get("file") != null) {
                attachments.add(Map.of("attachId", invoice.get("file"), "fileName", invoice.get("file"), "url", invoice.get("file"),
                        "serialNo", invoice.get("serialNo")));
            }
        }
        answer.put("attachments", attachments);
        return answer;
    }

    public Map<String, Object> recognitionCheck(Map<String, Object> param) {
        List<Object> found = ServiceData.invoicesOfFile(param.get("fileDownUrl"));
        return found.isEmpty() ? answer("1001", "the invoice cloud recognises no invoice in this file", null)
                : answer("0000", "", found);
    }

    /** Takes the file as a task; the answer's data is the task id. */
    public Map<String, Object> asyncAiRecognition(Map<String, Object> param) {
        String taskId = "rim-task-" + TASKS.incrementAndGet();
        ServiceData.TASKS.put(taskId, String.valueOf(param.get("fileDownUrl")));
        Journal.sent("imc/rim/FpzsService.asyncAiRecognition", param);
        return answer("0000", "", taskId);
    }

    /** The result of each task: the invoices given under its id ("taskId"), then those recognised in its file. */
    public Map<String, Object> getAiRecognitionResult(Map<String, Object> param) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (Object taskId : list(param.get("taskIds"))) {
            List<Object> found = ServiceData.invoicesWith("taskId", taskId);
            ServiceData.invoicesOfFile(ServiceData.TASKS.get(String.valueOf(taskId))).stream().filter(o -> !found.contains(o)).forEach(found::add);
            data.put(String.valueOf(taskId), found);
        }
        return answer("0000", "", data);
    }

    private static Collection<?> list(Object value) {
        return value instanceof Collection ? (Collection<?>) value : new ArrayList<>();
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
