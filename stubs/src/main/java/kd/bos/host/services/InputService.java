// Stand-in for the platform: the input invoice service of the invoice cloud app; automatic collection lists the
// invoices it holds ("invoiceCloud") of the org the request names, else of the user it names or the current user.
package kd.bos.host.services;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.host.Journal;

public class InputService {
    public Map<String, Object> queryInvoice(Map<String, Object> param) {
        Journal.sent("imc/rim/InputService.queryInvoice", param);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("errorCode", "0000");
        result.put("data", param.get("orgId") != null ? ServiceData.invoicesWith("orgId", param.get("orgId"))
                : ServiceData.invoicesWith("userId", param.getOrDefault("userId", RequestContext.get().getCurrUserId())));
        return result;
    }
}
