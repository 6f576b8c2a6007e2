/*
 * Builds the JSON snapshot of a bill that the data log (er_datalog) keeps: the header fields and
 * the rows of the entries that the bill kind names. Fields and entries the bill does not have are
 * left out.
 */
package kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.log.LogUtils;

public abstract class ErDataLogHandle {

    private static final String[] COMMON_HEAD = {"billno", "billstatus", "bizdate", "applier", "org", "company",
        "costcompany", "costdept", "currency"};

    /** The header fields of the bill kind besides the common ones (number, status, people, orgs, currency). */
    protected abstract String[] headFields();

    /** Entry name to the entry's fields, in output order. */
    protected abstract Map<String, String[]> entryFields();

    public JSONObject getbillJsonObj(DynamicObject bill) {
        HashSet<String> head = new HashSet<>();
        for (String[] fields : new String[][] {COMMON_HEAD, headFields()}) {
            for (String field : fields) {
                if (bill.containsProperty(field)) {
                    head.add(field);
                }
            }
        }
        JSONObject json = LogUtils.getHeadJsonObj(bill, head);
        for (Map.Entry<String, String[]> entry : entryFields().entrySet()) {
            if (bill.containsProperty(entry.getKey())) {
                json.put(entry.getKey(), LogUtils.getEntryJsonObj(bill, entry.getKey(), fields(entry.getValue())));
            }
        }
        return json;
    }

    protected static HashSet<String> fields(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    protected static Map<String, String[]> entries(Object... nameAndFields) {
        Map<String, String[]> entries = new LinkedHashMap<>();
        for (int i = 0; i < nameAndFields.length; i += 2) {
            entries.put((String) nameAndFields[i], (String[]) nameAndFields[i + 1]);
        }
        return entries;
    }
}
