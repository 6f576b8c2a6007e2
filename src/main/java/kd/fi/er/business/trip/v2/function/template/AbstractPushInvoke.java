/*
 * Template of a push to a travel supplier: querycriteria reads the next page of the mapped records
 * (function.number of params "fieldmap", filtered by the params keys "id", "billno" or "x.y" whose billno or x is a
 * field of that entity (another dotted key, such as biz_content.approval_status, is a value for the request), by the QFilter
 * "qall" and by setQueryMap, ordered by concurrentHashMap "orderby", batchsize rows a page, only rows changed
 * since lastsynctime when isScheduledTask is set; a mapping on er_biz_info reads its own supplier's record),
 * fieldmapping turns them into the request JSON through the fieldmapentry rows (a row without billfield whose jsonfield
 * is a params key, such as biz_content.approval_status or data.validStatus, takes that value), batpush posts it to the
 * mapping's url and ignoreex picks the errors out of the answer. The subclass (PushInvoke, LoginInvoke)
 * runs the loop.
 */
package kd.fi.er.business.trip.v2.function.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.JsonHelper;

public abstract class AbstractPushInvoke {

    private static final String ROWS = "AbstractPushInvoke.rows";
    private static final String PAGE = "AbstractPushInvoke.page";
    private static final String PENDING = "AbstractPushInvoke.pending";
    private static final String TRIP_ROWS = "tripentry";

    protected Map<String, Object> params;
    protected TripSyncLogParam tripSyncLogParam = new TripSyncLogParam();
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
     * Stops when there is no field mapping to run or it is disabled, and once every page of the queried records (and
     * every record fieldmapping left) has been pushed (so the last round's log, with its answer, stays the current one).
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
        return rows != null && !rows.isEmpty() && (Integer) concurrentHashMap.getOrDefault(PAGE, 0) * size >= rows.size()
                && !concurrentHashMap.containsKey(PENDING);
    }

    /** The records that fieldmapping left for the next rounds, else the next page (querycriteria). */
    protected Object nextRecords() {
        Object pending = concurrentHashMap.remove(PENDING);
        return pending != null ? pending : querycriteria();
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
        MainEntityType type = EntityMetadataCache.getDataEntityType(FieldMappingSupport.function(fieldmap));
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (e.getValue() != null && ("id".equals(e.getKey()) || "innerdataid".equals(e.getKey())
                    || (e.getKey().contains(".") || "billno".equals(e.getKey())) && type.getProperties().containsKey(e.getKey().split("\\.")[0]))) {
                query.put(e.getKey(), e.getValue());
            }
        }
        DynamicObject server = fieldmap.getDynamicObject("server");
        if ("er_biz_info".equals(FieldMappingSupport.function(fieldmap)) && server != null) {
            query.put("id", server.getPkValue());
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
     * under its jsonfield, record n taking "[n]" for the first "[0]". An array whose entries read
     * the trip rows (a billfield "tripentry.x") takes trip row n of the first record at "[n]" instead.
     * Without any "[0]" but those of trip arrays only the first record is mapped; the others are left for the next
     * rounds (nextRecords). A record mapped on its own is the params' "queryid".
     */
    public Object fieldmapping(Object datas) {
        DynamicObject[] rows = datas instanceof DynamicObject ? new DynamicObject[] {(DynamicObject) datas}
                : (DynamicObject[]) datas;
        DynamicObject fieldmap = FieldMappingSupport.fieldmap(params);
        Set<String> tripArrays = new HashSet<>();
        Set<String> arrays = new HashSet<>();
        for (DynamicObject entry : FieldMappingSupport.entries(fieldmap)) {
            String jsonfield = entry.getString("jsonfield");
            String billfield = entry.getString("billfield");
            if (jsonfield != null && jsonfield.contains("[0]")) {
                arrays.add(jsonfield.trim().substring(0, jsonfield.trim().indexOf("[0]")));
            }
            if (jsonfield != null && jsonfield.contains("[0]") && billfield != null && billfield.trim().startsWith(TRIP_ROWS + ".")) {
                tripArrays.add(jsonfield.trim().substring(0, jsonfield.trim().indexOf("[0]")));
            }
        }
        if (tripArrays.containsAll(arrays) && rows.length > 1) {
            concurrentHashMap.put(PENDING, Arrays.copyOfRange(rows, 1, rows.length));
            rows = new DynamicObject[] {rows[0]};
        }
        Map<String, Object> flat = new LinkedHashMap<>();
        for (int i = 0; i < rows.length; i++) {
            int trips = rows[i].containsProperty(TRIP_ROWS) ? rows[i].getDynamicObjectCollection(TRIP_ROWS).size() : 0;
            for (DynamicObject entry : FieldMappingSupport.entries(fieldmap)) {
                String jsonfield = entry.getString("jsonfield");
                if (jsonfield == null || jsonfield.trim().isEmpty()) {
                    continue;
                }
                jsonfield = jsonfield.trim();
                boolean perTrip = jsonfield.contains("[0]") && tripArrays.contains(jsonfield.substring(0, jsonfield.indexOf("[0]")));
                if (i > 0 && (perTrip || !jsonfield.contains("[0]"))) {
                    continue;
                }
                for (int n = 0; n < (perTrip ? trips : 1); n++) {
                    flat.put(jsonfield.replaceFirst("\\[0]", "[" + (perTrip ? n : i) + "]"), value(entry, rows[i], perTrip ? n : -1, flat));
                }
            }
        }
        if (rows.length == 1) {
            params.put("queryid", rows[0].getPkValue());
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

    /**
     * The entry's value for the record; tripRow (-1 for none) picks the trip row's value of a path through the trip rows.
     * A date, also each one of a path through the trip rows (the plugin gets it as it is), goes out as yyyy-MM-dd.
     */
    private Object value(DynamicObject entry, DynamicObject row, int tripRow, Map<String, Object> flat) {
        String billfield = entry.getString("billfield");
        Object value = billfield == null || billfield.trim().isEmpty() ? params.get(entry.getString("jsonfield").trim()) : billValue(row, billfield.trim());
        if (tripRow >= 0 && value instanceof Object[]) {
            value = tripRow < ((Object[]) value).length ? ((Object[]) value)[tripRow] : null;
        }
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
            context.put("context", flat);
            context.put("index", Math.max(tripRow, 0));
            value = FieldMappingSupport.callPlugin(plugin, context, tripSyncLogParam);
        }
        if (value instanceof Date) {
            value = TripCommonUtil.date2TimeStamp((Date) value, "yyyy-MM-dd");
        } else if (value instanceof Object[]) {
            value = Arrays.stream((Object[]) value).map(v -> v instanceof Date ? TripCommonUtil.date2TimeStamp((Date) v, "yyyy-MM-dd") : v).toArray();
        }
        return value == null || "".equals(value) ? entry.getString("defaultvalue") : value;
    }

    /** The record's field; a path through the trip rows (tripentry.traveler) gives one value per trip row, as an Object[]. */
    private static Object billValue(DynamicObject row, String billfield) {
        return billfield.startsWith(TRIP_ROWS + ".") && row.get(TRIP_ROWS) instanceof DynamicObjectCollection
                ? TripCommonUtil.getDValueByfield(row, billfield) : row.get(billfield);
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

    /**
     * The failure part of an answer (success or result false, or an error code other than a success one), empty when it
     * succeeded. Gaode succeeds with code 1, the others with 0, 200 or the Alipay enterprise code's 10000, which
     * answers inside its "..._response" object; Ctrip answers in its "Status" object (Success false is a failure).
     */
    public JSONObject ignoreex(Object rspinfo) {
        JSONObject errors = new JSONObject();
        if (!(rspinfo instanceof JSONObject)) {
            errors.put("response", rspinfo);
            return errors;
        }
        DynamicObject server = FieldMappingSupport.fieldmap(params).getDynamicObject("server");
        List<String> successCodes = server != null && Supplier.GAODE.name().equals(server.getString("number"))
                ? Arrays.asList("1") : Arrays.asList("0", "200", "10000");
        List<JSONObject> answers = new ArrayList<>(Arrays.asList((JSONObject) rspinfo));
        ((JSONObject) rspinfo).forEach((key, value) -> {
            if ((key.endsWith("_response") || "Status".equals(key)) && value instanceof JSONObject) {
                answers.add((JSONObject) value);
            }
        });
        for (JSONObject json : answers) {
            if (Boolean.FALSE.equals(json.getBoolean("success")) || Boolean.FALSE.equals(json.get("result"))
                    || Boolean.FALSE.equals(json.getBoolean("Success"))) {
                errors.put("success", false);
            }
            for (String key : new String[] {"errno", "errcode", "code", "ErrorCode", "errorCode"}) {
                String code = json.getString(key);
                if (code != null && !code.trim().isEmpty() && !successCodes.contains(code.trim())) {
                    errors.put(key, code);
                }
            }
            if (!errors.isEmpty()) {
                for (String key : new String[] {"errmsg", "msg", "message", "ErrorMessage", "errorMessage", "sub_msg"}) {
                    if (json.get(key) != null) {
                        errors.put(key, json.get(key));
                    }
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
