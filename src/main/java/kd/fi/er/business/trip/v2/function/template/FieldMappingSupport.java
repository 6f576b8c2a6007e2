/*
 * What the push and pull templates share: the sync log entry of one round, the field-mapping
 * plugins and flat JSON paths. A field mapping (er_trip_fieldmapping) names the supplier (server),
 * the bill or base data it syncs (function.number), the address (url), a sample response used in
 * dev mode (datajson_tag), lastsynctime, batchsize and its rows (fieldmapentry): billfield (the
 * property of the record), jsonfield (the flat path in the supplier JSON, e.g. "data.list.[0].id";
 * "[0]" marks the per-record part), defaultvalue, plugin ("class#method", called with a context
 * map and the log entry), maptype ("query" rows build a pull request from params) and iskey (the
 * rows a pulled record is matched on).
 */
package kd.fi.er.business.trip.v2.function.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

final class FieldMappingSupport {

    static final String RECORD = ".[0].";
    private static final String RECORD_SPLIT = "\\.\\[0]\\.";

    private FieldMappingSupport() {
    }

    static DynamicObject fieldmap(Map<String, Object> params) {
        return params == null ? null : (DynamicObject) params.get("fieldmap");
    }

    static String function(DynamicObject fieldmap) {
        DynamicObject function = fieldmap == null ? null : fieldmap.getDynamicObject("function");
        return function == null ? null : function.getString("number");
    }

    static List<DynamicObject> entries(DynamicObject fieldmap) {
        DynamicObjectCollection rows = fieldmap == null ? null : fieldmap.getDynamicObjectCollection("fieldmapentry");
        return rows == null ? Collections.emptyList() : rows;
    }

    static TripSyncLogParam newLog(Map<String, Object> params, String functiontype) {
        DynamicObject fieldmap = fieldmap(params);
        DynamicObject server = fieldmap == null ? null : fieldmap.getDynamicObject("server");
        TripSyncLogParam log = new TripSyncLogParam(RequestContext.get().getTraceId(),
                server == null ? null : server.getString("name"), fieldmap == null ? null : fieldmap.getString("name"),
                functiontype);
        log.setServernumber(server == null ? null : server.getString("number"));
        log.setFunctionnumber(function(fieldmap));
        log.setSynctime(new Date());
        if (params != null && params.get("billno") != null) {
            log.setBillno(params.get("billno").toString());
        }
        return log;
    }

    static void fail(TripSyncLogParam log, Object message) {
        log.setStatus(TripSyncLogParam.FAIL_STATE);
        log.setMessage(message);
    }

    /** Posts the JSON body; in dev mode (trip_isdev) the mapping's sample response answers instead. */
    static String post(Map<String, Object> params, String url, Object data) {
        if (TripSyncConfigUtil.getBoolean("trip_isdev")) {
            return fieldmap(params).getString("datajson_tag");
        }
        JSONObject body = data instanceof JSONObject ? (JSONObject) data : (JSONObject) JSON.toJSON(data);
        return HttpRetryServiceHelper.httpPost(url, body);
    }

    static Object read(Object json, String flatPath) {
        if (json == null || flatPath == null || flatPath.trim().isEmpty()) {
            return null;
        }
        return JSONPath.eval(json, "$." + flatPath.trim().replace(".[", "["));
    }

    /**
     * The records of a response, each as the real-index prefix of its element: "list.[2]." walks
     * the array before "[0]" in the non-query jsonfield with the most "[0]", and "list.[2].items.[1]."
     * also the inner array of rows nested two levels deep. Without any "[0]" the whole response is
     * one record (""). Null when the response holds none of what the rows read.
     */
    static List<String> records(Object response, DynamicObject fieldmap) {
        String deepest = null;
        boolean found = false;
        for (DynamicObject entry : entries(fieldmap)) {
            String jsonfield = entry.getString("jsonfield");
            if (!"query".equals(entry.getString("maptype")) && jsonfield != null && !jsonfield.trim().isEmpty()) {
                if (jsonfield.contains(RECORD) && (deepest == null
                        || jsonfield.split(RECORD_SPLIT).length > deepest.split(RECORD_SPLIT).length)) {
                    deepest = jsonfield.trim();
                }
                found = found || read(response, jsonfield) != null;
            }
        }
        if (deepest == null) {
            return found ? Collections.singletonList("") : null;
        }
        String[] parts = deepest.split(RECORD_SPLIT);
        Object outer = read(response, parts[0]);
        if (!(outer instanceof List)) {
            return null;
        }
        List<String> records = new ArrayList<>();
        for (int i = 0; i < ((List<?>) outer).size(); i++) {
            String pkey = parts[0] + ".[" + i + "].";
            if (parts.length <= 2) {
                records.add(pkey);
                continue;
            }
            Object inner = read(response, pkey + parts[1]);
            for (int j = 0; inner instanceof List && j < ((List<?>) inner).size(); j++) {
                records.add(pkey + parts[1] + ".[" + j + "].");
            }
        }
        return records;
    }

    /** Calls the entry's plugin ("class#method", taking the context map and the log, or the map alone). */
    static Object callPlugin(String plugin, Map<String, Object> context, TripSyncLogParam log) {
        String[] names = plugin.split("#");
        try {
            Class<?> type = Class.forName(names[0].trim());
            Object instance = type.getDeclaredConstructor().newInstance();
            String name = names.length > 1 ? names[1].trim() : "";
            Method method;
            try {
                method = type.getMethod(name, Map.class, TripSyncLogParam.class);
            } catch (NoSuchMethodException e) {
                method = type.getMethod(name, Map.class);
            }
            return method.getParameterCount() == 2 ? method.invoke(instance, context, log) : method.invoke(instance, context);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(cause.getMessage());
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(String.format("plugin %s not found", plugin));
        }
    }

    static void saveLogs(List<TripSyncLogParam> logs) {
        if (logs != null && !logs.isEmpty()) {
            TripSyncLogUtils.saveErrorLog(logs);
        }
    }

    /** Keeps the start of a run without failures as the mapping's lastsynctime. */
    static void updateLastSync(Map<String, Object> params, List<TripSyncLogParam> logs) {
        DynamicObject fieldmap = fieldmap(params);
        if (fieldmap == null || logs == null || logs.isEmpty()) {
            return;
        }
        Date start = null;
        for (TripSyncLogParam log : logs) {
            if (TripSyncLogParam.FAIL_STATE.equals(log.getStatus())) {
                return;
            }
            if (log.getSynctime() != null && (start == null || log.getSynctime().before(start))) {
                start = log.getSynctime();
            }
        }
        fieldmap.set("lastsynctime", start);
        SaveServiceHelper.update(fieldmap);
    }
}
