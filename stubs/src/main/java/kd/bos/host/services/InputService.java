// Stand-in for the platform: the input invoice service of the invoice cloud app; it holds no invoices, so automatic collection finds none.
package kd.bos.host.services;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Journal;

public class InputService {
    public Map<String, Object> queryInvoice(Map<String, Object> param) {
        Journal.sent("imc/rim/InputService.queryInvoice", param);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("errorCode", "0000");
        result.put("data", new ArrayList<>());
        return result;
    }
}
