/*
 * Calls a business service of the invoice cloud app (another app of the platform) through the
 * platform's dispatcher and hands back its answer together with the time the call took: the map
 * has "result", the service's answer as a map (a JSON text answer is parsed), and "time", the
 * elapsed milliseconds as text such as "12ms".
 */
package kd.fi.er.common.invoice.utils;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

public class InvoiceDispatchServiceHelper {

    private InvoiceDispatchServiceHelper() {
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> invokeBizService(String cloud, String app, String service, String method, Object[] args) {
        long start = System.currentTimeMillis();
        Object answer = DispatchServiceHelper.invokeBizService(cloud, app, service, method, args);
        long elapsed = System.currentTimeMillis() - start;
        Map<String, Object> result;
        if (answer == null || answer instanceof Map) {
            result = (Map<String, Object>) answer;
        } else {
            result = JSON.parseObject(answer.toString());
        }
        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("result", result);
        resultMap.put("time", elapsed + "ms");
        return resultMap;
    }
}
