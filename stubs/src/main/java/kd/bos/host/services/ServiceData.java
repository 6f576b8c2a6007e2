// Stand-in for the platform: what the data file gives the services of other apps for a run: the AI replies by prompt
// or skill id ("aiReplies"), the OCR classifications of files ("ocrClassifications") and the invoices the invoice
// cloud holds ("invoiceCloud"). A section the data file leaves out holds nothing.
package kd.bos.host.services;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class ServiceData {

    static JSONObject aiReplies = new JSONObject();
    static JSONArray ocrClassifications = new JSONArray();
    /** The invoices of the invoice cloud; its calls change them. */
    static JSONArray invoices = new JSONArray();
    /** The file (url) or files of each task the OCR classifier or the invoice cloud took, by task id. */
    static final Map<String, Object> TASKS = new ConcurrentHashMap<>();

    private ServiceData() {
    }

    /** Takes the sections of a run's data file; the invoices are copied, so the calls change no given data. */
    public static synchronized void load(JSONObject data) {
        aiReplies = data.containsKey("aiReplies") ? data.getJSONObject("aiReplies") : new JSONObject();
        ocrClassifications = data.containsKey("ocrClassifications") ? data.getJSONArray("ocrClassifications") : new JSONArray();
        invoices = data.containsKey("invoiceCloud") ? JSON.parseArray(data.getJSONArray("invoiceCloud").toJSONString()) : new JSONArray();
        TASKS.clear();
    }

    /** The reply given for a prompt or skill id; null when none is given. */
    static Object aiReply(Object id) {
        return aiReplies.get(String.valueOf(id));
    }

    /** A value as the AI gives it, as text: an object or array as its JSON text. */
    static String text(Object value) {
        return value instanceof String ? (String) value : JSON.toJSONString(value);
    }

    /** Whether the url sent is that file (a url or a name): it is the url, or the url (decoded) ends with it. */
    static boolean sameFile(Object url, Object file) {
        if (url == null || file == null) {
            return false;
        }
        String sent = URLDecoder.decode(url.toString(), StandardCharsets.UTF_8);
        return sent.equals(file.toString()) || sent.endsWith("/" + file) || sent.endsWith("=" + file);
    }

    /** The held invoice of that serial number; null when the cloud holds none. */
    static JSONObject invoice(Object serialNo) {
        for (Object o : invoices) {
            if (String.valueOf(serialNo).equals(((JSONObject) o).getString("serialNo"))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** The held invoices of those serial numbers (a collection of them), in their order. */
    static List<Object> invoices(Object serialNos) {
        List<Object> found = new ArrayList<>();
        if (serialNos instanceof Collection) {
            for (Object serialNo : (Collection<?>) serialNos) {
                JSONObject invoice = invoice(serialNo);
                if (invoice != null) {
                    found.add(invoice);
                }
            }
        }
        return found;
    }

    /** The held invoices whose key has that value (compared as text). */
    static List<Object> invoicesWith(String key, Object value) {
        List<Object> found = new ArrayList<>();
        for (Object o : invoices) {
            if (value != null && String.valueOf(value).equals(((JSONObject) o).getString(key))) {
                found.add(o);
            }
        }
        return found;
    }

    /** The held invoices given for the file at that url. */
    static List<Object> invoicesOfFile(Object url) {
        List<Object> found = new ArrayList<>();
        for (Object o : invoices) {
            if (sameFile(url, ((JSONObject) o).get("file"))) {
                found.add(o);
            }
        }
        return found;
    }
}
