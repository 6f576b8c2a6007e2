/*
 * Template of a pull from a travel supplier: querycriteria builds the request JSON from the
 * "query" rows of the field mapping (value from params by billfield or from the row's plugin, else
 * defaultvalue), batpull posts it to the mapping's url, filterdata keeps an answer that holds
 * records (the array before "[0]", or the whole answer when no row has one), fieldmapping turns
 * each record into a record of function.number (matched on the iskey rows; an existing one is
 * updated only when isComfirmUpdate allows it) and saveInfos saves them. A page field of the
 * request (pageIndex, pageNo, page_num, ...) asks for the next page each round; rounds go on while
 * the request the connector builds and the answer change and the answer brings records, so a
 * request without paging is sent once (the round that finds it repeated sends nothing and leaves
 * no log). Before mapping, the requests, orders and invoice
 * settings the field plugins look up are put in params (see prepareMappings). execute is the entry
 * the sync mappings call ("class#execute"): the plain loop of these steps; PullInvoke overrides it
 * with its locked loop. receive is the entry of the open API mappings that take pushed data.
 */
package kd.fi.er.business.trip.v2.function.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.invoice.GenerateInvoicerAssistant;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.utils.OpenApiSyncUtils;
import kd.fi.er.business.utils.JsonHelper;

public abstract class AbstractPullInvoke {

    private static final String PAGE_FIELD = "(?i)page_?(index|no|num|number)";
    private static final String INVOICES = "invoiceentry";
    private static final String[] REQUEST_ENTITIES = {"er_tripreqbill", "er_tripreqbill_inter", "er_dailyvehiclebill",
        "er_dailyapplybill", "er_mealapplication_bill"};

    protected Map<String, Object> params;
    protected TripSyncLogParam tripSyncLogParam;
    protected List<TripSyncLogParam> tripSyncLogParamList;
    private int rounds;
    private boolean morePages;
    private String lastRequest;
    private String lastResponse;

    /** Pulls round after round until discontinue, saving what each answer maps to; returns the answers that held records. */
    public Object execute(Map<String, Object> params) {
        setParams(params);
        initSyncLogParamList();
        List<Object> pulled = new ArrayList<>();
        try {
            while (!discontinue()) {
                initSyncLogParam();
                tripSyncLogParamList.add(tripSyncLogParam);
                Object data = filterdata(batpull(querycriteria()));
                if (data == null) {
                    if (tripSyncLogParam.getResponsedata() == null && !TripSyncLogParam.FAIL_STATE.equals(tripSyncLogParam.getStatus())) {
                        tripSyncLogParamList.remove(tripSyncLogParam);
                    }
                    break;
                }
                pulled.add(data);
                saveInfos(fieldmapping(data));
                if (TripSyncConfigUtil.getBoolean("trip_isdev")) {
                    break;
                }
            }
        } catch (RuntimeException e) {
            setErrorMsg(e);
        } finally {
            handleErrorLog();
            updateLastsyncTamp();
        }
        return pulled;
    }

    /**
     * The entry of a mapping that takes what a supplier pushes through the open API (params
     * "input_data" = {"tripSync": {service, method, data, sign}}, e.g. OpenApi_PlaneOrder): checks the
     * sign against the supplier's appsecurity, runs execute on the pushed data and returns the log
     * entry of the run (status B and the reason when it failed).
     */
    public TripSyncLogParam receive(Map<String, Object> params) {
        setParams(params);
        initSyncLogParam();
        Map<String, Object> signMap = new HashMap<>(JSON.parseObject(String.valueOf(params.get("input_data"))).getJSONObject("tripSync"));
        OpenApiSyncUtils.verifySign(signMap, params, tripSyncLogParam);
        if (TripSyncLogParam.FAIL_STATE.equals(tripSyncLogParam.getStatus())) {
            FieldMappingSupport.saveLogs(Collections.singletonList(tripSyncLogParam));
            return tripSyncLogParam;
        }
        execute(params);
        return tripSyncLogParamList == null || tripSyncLogParamList.isEmpty() ? tripSyncLogParam
                : tripSyncLogParamList.get(tripSyncLogParamList.size() - 1);
    }

    protected void setParams(Map<String, Object> params) {
        this.params = params;
        rounds = 0;
        morePages = false;
        lastRequest = null;
        lastResponse = null;
    }

    protected void initSyncLogParamList() {
        tripSyncLogParamList = new ArrayList<>();
    }

    protected void initSyncLogParam() {
        tripSyncLogParam = FieldMappingSupport.newLog(params, "pull");
    }

    /** Stops without a usable field mapping, and after a pull (batpull) that brought an empty or repeated page. */
    protected boolean discontinue() {
        DynamicObject fieldmap = FieldMappingSupport.fieldmap(params);
        return fieldmap == null || "0".equals(fieldmap.getString("enable")) || (rounds > 0 && !morePages);
    }

    protected JSONObject querycriteria() {
        Map<String, Object> flat = new LinkedHashMap<>();
        for (DynamicObject entry : FieldMappingSupport.entries(FieldMappingSupport.fieldmap(params))) {
            String jsonfield = entry.getString("jsonfield");
            if (!"query".equals(entry.getString("maptype")) || jsonfield == null || jsonfield.trim().isEmpty()) {
                continue;
            }
            String billfield = entry.getString("billfield");
            Object value = billfield == null ? null : params.get(billfield.trim());
            String plugin = entry.getString("plugin");
            if (plugin != null && plugin.contains("#")) {
                value = FieldMappingSupport.callPlugin(plugin, context(entry, jsonfield.trim(), value), tripSyncLogParam);
            }
            if (jsonfield.trim().matches(PAGE_FIELD)) {
                int first = value == null ? parseInt(entry.getString("defaultvalue"), 1) : parseInt(value.toString(), 1);
                value = first + rounds;
            }
            flat.put(jsonfield.trim(), value == null || "".equals(value) ? entry.getString("defaultvalue") : value);
        }
        JSONObject request = JsonHelper.newConvertMapToJson(flat);
        request.keySet().removeIf(key -> key.contains("."));
        return request;
    }

    private static int parseInt(String text, int defaultValue) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /**
     * Posts the request to the mapping's url; the answer as JSON, "NotData" in the log when it has
     * no records, a failure when it lacks what the rows read. A request or an answer equal to the
     * previous round's is a repeated page: null, and no further page.
     */
    public Object batpull(Object data) {
        rounds++;
        String request = JSON.toJSONString(data);
        if (request.equals(lastRequest)) {
            morePages = false;
            return null;
        }
        lastRequest = request;
        DynamicObject fieldmap = FieldMappingSupport.fieldmap(params);
        String url = fieldmap.getString("url") == null ? "" : fieldmap.getString("url").trim();
        if (tripSyncLogParam.getRequesturl() == null) {
            tripSyncLogParam.setRequesturl(url);
        }
        tripSyncLogParam.setRequestdata(data);
        String response = httpPost(tripSyncLogParam.getRequesturl(), data);
        tripSyncLogParam.setResponsedata(response);
        if (response == null || response.trim().isEmpty()) {
            FieldMappingSupport.fail(tripSyncLogParam, "no response from " + url);
            return null;
        }
        Object json;
        try {
            json = JSON.parse(response);
        } catch (RuntimeException e) {
            FieldMappingSupport.fail(tripSyncLogParam, response);
            return response;
        }
        List<String> records = FieldMappingSupport.records(json, fieldmap);
        morePages = records != null && !records.isEmpty() && !response.equals(lastResponse);
        lastResponse = response;
        if (records == null) {
            FieldMappingSupport.fail(tripSyncLogParam, response);
        } else if (records.isEmpty()) {
            tripSyncLogParam.setMessage("NotData");
        } else if (!morePages) {
            return null;
        }
        return json;
    }

    public String httpPost(String url, Object data) {
        return FieldMappingSupport.post(params, url, data);
    }

    /** The answer when it holds records, else null. */
    protected Object filterdata(Object data) {
        if (data == null) {
            return null;
        }
        Object json = data instanceof String ? JSON.parse((String) data) : JSON.toJSON(data);
        List<String> records = FieldMappingSupport.records(json, FieldMappingSupport.fieldmap(params));
        return records == null || records.isEmpty() ? null : json;
    }

    /**
     * One record of function.number for each supplier record of the answer: the key rows (iskey)
     * are mapped first, the record they match is updated (when isComfirmUpdate allows it) or a new
     * one made (none when every key value is blank), and the first key's value is the pkvalue the
     * other rows' plugins get. The matched record comes without its stored rows of the entries the
     * rows' billfields name and of invoiceentry: the plugins and saveInfos that keep them merge them
     * in, and an invoiceentry that the rows leave empty, whichever row writes it, gets its stored
     * rows back. Its other entries stay as stored.
     */
    protected Object fieldmapping(Object data) {
        DynamicObject fieldmap = FieldMappingSupport.fieldmap(params);
        String entity = FieldMappingSupport.function(fieldmap);
        List<String> records = FieldMappingSupport.records(data, fieldmap);
        records = records == null ? Collections.emptyList() : records;
        prepareMappings(entity, fieldmap, data, records);
        List<DynamicObject> keys = new ArrayList<>();
        List<DynamicObject> rows = new ArrayList<>();
        Set<String> written = new HashSet<>();
        for (DynamicObject entry : FieldMappingSupport.entries(fieldmap)) {
            if (!"query".equals(entry.getString("maptype"))) {
                (entry.getBoolean("iskey") ? keys : rows).add(entry);
                written.add(String.valueOf(entry.getString("billfield")).trim().split("\\.")[0]);
            }
        }
        List<DynamicObject> result = new ArrayList<>(records.size());
        for (String record : records) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
            String pkvalue = null;
            List<QFilter> filters = new ArrayList<>();
            boolean keyless = !keys.isEmpty();
            for (DynamicObject key : keys) {
                Object value = map(key, data, record, object, pkvalue);
                pkvalue = pkvalue == null && value != null ? value.toString() : pkvalue;
                keyless &= value == null || value.toString().trim().isEmpty();
                if (key.getString("billfield") != null && !key.getString("billfield").trim().isEmpty()) {
                    filters.add(new QFilter(key.getString("billfield").trim(), "=", value == null ? null : value.toString()));
                }
            }
            DynamicObject existing = filters.isEmpty() ? null
                    : BusinessDataServiceHelper.loadSingle(entity, "", filters.toArray(new QFilter[0]));
            if (keyless || existing != null && !isComfirmUpdate(existing)) {
                continue;
            }
            object = existing == null ? object : existing;
            List<DynamicObject> invoices = existing == null || !existing.containsProperty(INVOICES)
                    ? null : new ArrayList<>(existing.getDynamicObjectCollection(INVOICES));
            if (existing != null) {
                existing.getDataEntityType().getProperties().stream().filter(p -> p instanceof DynamicCollectionProperty)
                        .filter(p -> written.contains(p.getName()) || invoices != null && INVOICES.equals(p.getName()))
                        .forEach(p -> existing.getDynamicObjectCollection(p.getName()).clear());
            }
            for (DynamicObject row : rows) {
                map(row, data, record, object, pkvalue);
            }
            if (invoices != null && object.getDynamicObjectCollection(INVOICES).isEmpty()) {
                object.getDynamicObjectCollection(INVOICES).addAll(invoices);
            }
            result.add(object);
        }
        return result;
    }

    /**
     * What the field plugins look up, put in params: the requests the records name (oabillnum) by
     * bill number as "billMapping", for checking records the orders they check (ordernum) as
     * "orderMapping" and "allorderMapping", and the supplier's invoice settings of the params'
     * operationtype as "invoiceSetting".
     */
    private void prepareMappings(String entity, DynamicObject fieldmap, Object data, List<String> records) {
        Set<String> billNos = recordValues(fieldmap, data, records, "oabillnum");
        Map<String, DynamicObject> billMapping = new HashMap<>();
        for (String billEntity : REQUEST_ENTITIES) {
            if (!billNos.isEmpty()) {
                for (DynamicObject bill : BusinessDataServiceHelper.load(billEntity, "",
                        new QFilter[] {new QFilter("billno", "in", billNos)})) {
                    billMapping.putIfAbsent(bill.getString("billno"), bill);
                }
            }
        }
        params.put("billMapping", billMapping);
        if (entity.endsWith("checkingbill")) {
            Set<String> orderNums = recordValues(fieldmap, data, records, "ordernum");
            Map<String, DynamicObject> orderMapping = new HashMap<>();
            if (!orderNums.isEmpty()) {
                for (DynamicObject order : BusinessDataServiceHelper.load(entity.replace("checkingbill", "bill"), "",
                        new QFilter[] {new QFilter("ordernum", "in", orderNums)})) {
                    orderMapping.putIfAbsent(order.getString("ordernum"), order);
                }
            }
            params.put("orderMapping", orderMapping);
            params.put("allorderMapping", orderMapping);
        }
        DynamicObject server = fieldmap.getDynamicObject("server");
        Object operationType = params.get("operationtype");
        if (server != null && operationType != null && !params.containsKey("invoiceSetting")) {
            params.put("invoiceSetting", GenerateInvoicerAssistant.getInvoiceSetting(server.getString("number"),
                    operationType.toString()));
        }
    }

    private static Set<String> recordValues(DynamicObject fieldmap, Object data, List<String> records, String billfield) {
        Set<String> values = new HashSet<>();
        for (DynamicObject entry : FieldMappingSupport.entries(fieldmap)) {
            String jsonfield = entry.getString("jsonfield");
            if (billfield.equals(entry.getString("billfield")) && jsonfield != null && jsonfield.contains(FieldMappingSupport.RECORD)) {
                for (String record : records) {
                    Object value = FieldMappingSupport.read(data, trueJsonField(record, jsonfield.trim()));
                    if (value != null && !value.toString().trim().isEmpty()) {
                        values.add(value.toString().trim());
                    }
                }
            }
        }
        return values;
    }

    /** The outer record prefix ("list.[2].") of a record prefix, which may be nested ("list.[2].items.[1]."). */
    private static String pkey(String record) {
        return record.contains("].") ? record.substring(0, record.indexOf("].") + 2) : record;
    }

    /** The jsonfield with its "[0]" taken to the record's real indexes. */
    private static String trueJsonField(String record, String jsonfield) {
        return JsonHelper.getJkey(record, pkey(record), jsonfield);
    }

    private Map<String, Object> context(DynamicObject entry, String jsonfield, Object value) {
        Map<String, Object> context = new HashMap<>();
        context.put("jsonvalue", value);
        context.put("jsonfield", jsonfield);
        context.put("billfield", entry.getString("billfield"));
        context.put("params", params);
        return context;
    }

    /**
     * Maps one row of the record into object and returns its value. A row's plugin gets the value
     * read (jsonvalue), the jsonfield also with the real indexes (trueJsonField), the record's
     * prefixes (pkey, lastkey), the record being filled (dynamicObject), pkvalue and the whole answer
     * (originJson); when it returns null, the field stays as the plugin left it.
     */
    private Object map(DynamicObject entry, Object data, String record, DynamicObject object, String pkvalue) {
        String jsonfield = entry.getString("jsonfield") == null ? null : entry.getString("jsonfield").trim();
        String trueJsonField = trueJsonField(record, jsonfield);
        Object value = FieldMappingSupport.read(data, trueJsonField);
        String plugin = entry.getString("plugin");
        if (plugin != null && plugin.contains("#")) {
            Map<String, Object> context = context(entry, jsonfield, value);
            context.put("trueJsonField", trueJsonField);
            context.put("pkey", pkey(record));
            context.put("lastkey", record);
            context.put("dynamicObject", object);
            context.put("pkvalue", pkvalue);
            context.put("originJson", data);
            value = FieldMappingSupport.callPlugin(plugin, context, tripSyncLogParam);
            if (value == null) {
                return null;
            }
        }
        value = "".equals(value) || value == null ? entry.getString("defaultvalue") : value;
        String billfield = entry.getString("billfield");
        if (billfield != null && !billfield.trim().isEmpty()) {
            object.set(billfield.trim(), value);
        }
        return value;
    }

    /** Whether a record that exists already may be overwritten by the pulled one. */
    public boolean isComfirmUpdate(DynamicObject object) {
        return true;
    }

    @SuppressWarnings("unchecked")
    protected List<DynamicObject> saveInfos(Object infos) {
        if (!(infos instanceof List) || ((List<?>) infos).isEmpty()) {
            return new ArrayList<>();
        }
        List<DynamicObject> objects = (List<DynamicObject>) infos;
        SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        return objects;
    }

    protected void handleErrorLog() {
        FieldMappingSupport.saveLogs(tripSyncLogParamList);
    }

    protected void setErrorMsg(Exception e) {
        FieldMappingSupport.fail(tripSyncLogParam, e);
    }

    protected void updateLastsyncTamp() {
        FieldMappingSupport.updateLastSync(params, tripSyncLogParamList);
    }
}
