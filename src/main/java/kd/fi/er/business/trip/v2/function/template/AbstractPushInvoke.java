/*
 * Template of a push to a travel supplier: querycriteria reads the next page of the mapped records
 * (function.number of params "fieldmap", filtered by the params keys "id" or "x.y", by the QFilter
 * "qall" and by setQueryMap, ordered by concurrentHashMap "orderby", batchsize rows a page, only rows changed
 * since lastsynctime when isScheduledTask is set), fieldmapping turns them into the request JSON
 * through the fieldmapentry rows, batpush posts it to the mapping's url and ignoreex picks the
 * errors out of the answer. The subclass (PushInvoke, LoginInvoke) runs the loop.
 */
package kd.fi.er.business.trip.v2.function.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.utils.JsonHelper;

public abstract class AbstractPushInvoke {

    private static final String ROWS = "AbstractPushInvoke.rows";
    private static final String PAGE = "AbstractPushInvoke.page";

    protected Map<String, Object> params;
    protected TripSyncLogParam tripSyncLogParam;
    protected List<TripSyncLogParam> tripSyncLogParamList;
    protected final ConcurrentHashMap<String, Object> concurrentHashMap = new ConcurrentHashMap<>();

    protected void setParams(Map<String, Object> params) {
        this.params = params;
    }

    protected void initSyncLogParamList() {
        tripSyncLogParamList = new ArrayList<>();
    }

    protected void initSyncLogParam() {
        tripSyncLogParam = FieldMappingSupport.newLog(params, "push");
    }

    /**
     * Stops when there is no field mapping to run or it is disabled, and once every page of the queried records has
     * been pushed (so the last round's log, with its answer, stays the current one).
     */
    protected boolean discontinue() {
        DynamicObject fieldmap = FieldMappingSupport.fieldmap(params);
        if (fieldmap == null || "0".equals(fieldmap.getString("enable"))) {
            if (tripSyncLogParam != null) {
                FieldMappingSupport.fail(tripSyncLogParam, "field mapping is missing or disabled");
            }
            return true;
        }
        List<?> rows = (List<?>) concurrentHashMap.get(ROWS);
        int size = fieldmap.getInt("batchsize") > 0 ? fieldmap.getInt("batchsize") : 100;
        return rows != null && !rows.isEmpty() && (Integer) concurrentHashMap.getOrDefault(PAGE, 0) * size >= rows.size();
    }

    /** Query conditions (property path to value or collection of values) that a subclass may change. */
    protected void setQueryMap(Map query) {
    }

    /** The next page of records to push as a DynamicObject[], or null when none is left. */
    @SuppressWarnings("unchecked")
    public Object querycriteria() {
        DynamicObject fieldmap = FieldMappingSupport.fieldmap(params);
        List<DynamicObject> rows = (List<DynamicObject>) concurrentHashMap.get(ROWS);
        if (rows == null) {
            rows = Arrays.asList(BusinessDataServiceHelper.load(FieldMappingSupport.function(fieldmap), "",
                    buildFilters(fieldmap), (String) concurrentHashMap.getOrDefault("orderby", "id")));
            concurrentHashMap.put(ROWS, rows);
        }
        int size = fieldmap.getInt("batchsize") > 0 ? fieldmap.getInt("batchsize") : 100;
        int page = (Integer) concurrentHashMap.getOrDefault(PAGE, 0);
        int from = page * size;
        if (from >= rows.size()) {
            return null;
        }
        concurrentHashMap.put(PAGE, page + 1);
        return rows.subList(from, Math.min(rows.size(), from + size)).toArray(new DynamicObject[0]);
    }

    private QFilter[] buildFilters(DynamicObject fieldmap) {
        Map<String, Object> query = new HashMap<>();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (e.getValue() != null && ("id".equals(e.getKey()) || e.getKey().contains("."))) {
                query.put(e.getKey(), e.getValue());
            }
        }
        setQueryMap(query);
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, Object> e : query.entrySet()) {
            Object value = e.getValue();
            filters.add(value instanceof Collection || value instanceof Object[]
                    ? new QFilter(e.getKey(), "in", value) : new QFilter(e.getKey(), "=", value));
        }
        if (params.get("qall") instanceof QFilter) {
            filters.add((QFilter) params.get("qall"));
        }
        if (Boolean.TRUE.equals(params.get("isScheduledTask")) && fieldmap.getDate("lastsynctime") != null) {
            filters.add(new QFilter("modifytime", ">=", fieldmap.getDate("lastsynctime")));
        }
        return filters.toArray(new QFilter[0]);
    }

    /**
     * The request JSON of the records: each entry's value (plugin result, record value or default)
     * under its jsonfield, record n taking "[n]" for the first "[0]".
     */
    public Object fieldmapping(Object datas) {
        DynamicObject[] rows = datas instanceof DynamicObject ? new DynamicObject[] {(DynamicObject) datas}
                : (DynamicObject[]) datas;
        DynamicObject fieldmap = FieldMappingSupport.fieldmap(params);
        Map<String, Object> flat = new LinkedHashMap<>();
        for (int i = 0; i < rows.length; i++) {
            for (DynamicObject entry : FieldMappingSupport.entries(fieldmap)) {
                String jsonfield = entry.getString("jsonfield");
                if (jsonfield == null || jsonfield.trim().isEmpty() || (i > 0 && !jsonfield.contains("[0]"))) {
                    continue;
                }
                flat.put(jsonfield.trim().replaceFirst("\\[0]", "[" + i + "]"), value(entry, rows[i]));
            }
        }
        if (rows.length == 1) {
            tripSyncLogParam.setBillid(String.valueOf(rows[0].getPkValue()));
            if (rows[0].containsProperty("billno")) {
                tripSyncLogParam.setBillno(rows[0].getString("billno"));
            }
        }
        JSONObject request = JsonHelper.newConvertMapToJson(flat);
        request.keySet().removeIf(key -> key.contains("."));
        tripSyncLogParam.setRequestdata(request);
        return request;
    }

    private Object value(DynamicObject entry, DynamicObject row) {
        String billfield = entry.getString("billfield");
        Object value = billfield == null || billfield.trim().isEmpty() ? null : row.get(billfield.trim());
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            value = ref.containsProperty("number") ? ref.get("number") : ref.getPkValue();
        }
        String plugin = entry.getString("plugin");
        if (plugin != null && plugin.contains("#")) {
            Map<String, Object> context = new HashMap<>();
            context.put("bill", row);
            context.put("billValue", value);
            context.put("billvalue", value);
            context.put("billfield", billfield);
            context.put("jsonfield", entry.getString("jsonfield"));
            context.put("params", params);
            value = FieldMappingSupport.callPlugin(plugin, context, tripSyncLogParam);
        }
        return value == null || "".equals(value) ? entry.getString("defaultvalue") : value;
    }

    /** Posts the request to the mapping's url and gives the answer as JSON (text when it is not JSON). */
    public Object batpush(Object data) {
        String url = FieldMappingSupport.fieldmap(params).getString("url");
        url = url == null ? "" : url.trim();
        if (tripSyncLogParam.getRequesturl() == null) {
            tripSyncLogParam.setRequesturl(url);
        }
        tripSyncLogParam.setRequestdata(data);
        String response = httpPost(tripSyncLogParam.getRequesturl(), data);
        tripSyncLogParam.setResponsedata(response);
        if (response == null || response.trim().isEmpty()) {
            FieldMappingSupport.fail(tripSyncLogParam, "no response from " + url);
            return response;
        }
        try {
            return JSON.parseObject(response);
        } catch (RuntimeException e) {
            FieldMappingSupport.fail(tripSyncLogParam, response);
            return response;
        }
    }

    public String httpPost(String url, Object data) {
        return FieldMappingSupport.post(params, url, data);
    }

    /** The failure part of an answer (success false or a non-zero error code), empty when it succeeded. */
    public JSONObject ignoreex(Object rspinfo) {
        JSONObject errors = new JSONObject();
        if (!(rspinfo instanceof JSONObject)) {
            errors.put("response", rspinfo);
            return errors;
        }
        JSONObject json = (JSONObject) rspinfo;
        if (Boolean.FALSE.equals(json.getBoolean("success"))) {
            errors.put("success", false);
        }
        for (String key : new String[] {"errno", "errcode", "code", "ErrorCode"}) {
            String code = json.getString(key);
            if (code != null && !code.trim().isEmpty() && !"0".equals(code.trim()) && !"200".equals(code.trim())) {
                errors.put(key, code);
            }
        }
        if (!errors.isEmpty()) {
            for (String key : new String[] {"errmsg", "msg", "message", "ErrorMessage"}) {
                if (json.get(key) != null) {
                    errors.put(key, json.get(key));
                }
            }
        }
        return errors;
    }

    /** The JSON field of the answer that holds the given value; by default the key itself. */
    public String fieldMappingKey(String key) {
        return key;
    }

    public void handleErrorLog() {
        FieldMappingSupport.saveLogs(tripSyncLogParamList);
    }

    protected void setErrorMsg(Exception e) {
        FieldMappingSupport.fail(tripSyncLogParam, e);
    }

    protected void updateLastsyncTamp() {
        FieldMappingSupport.updateLastSync(params, tripSyncLogParamList);
    }
}
