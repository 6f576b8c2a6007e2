/*
 * Deletes rows from the task's table that match filters built from the task's condition, which is
 * a JSON array of objects. Each object gives its operator under "cp" and the field and value under
 * its other key. For example, {"cp":"=","billstatus":"A"} becomes QFilter("billstatus", "=", "A").
 * Parsing happens before the transaction opens, so a malformed condition fails the task without
 * touching the table.
 */
package kd.fi.er.business.trip.task.tripboards.cleartask.strategy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.er.business.trip.task.tripboards.cleartask.model.ClearTask;
import kd.fi.er.business.trip.task.tripboards.cleartask.service.ClearStrategy;

import org.apache.commons.lang.StringUtils;

public class CustomClearStrategy implements ClearStrategy {
    @Override
    public boolean supports(String strategy) {
        return "CUSTOM".equalsIgnoreCase(strategy);
    }

    @Override
    public void clear(ClearTask task) throws Exception {
        List<QFilter> filters = parseFilters(task.getCondition());
        try (TXHandle txHandle = TX.required()) {
            try {
                DeleteServiceHelper.delete(task.getTableName(), filters.toArray(new QFilter[0]));
            } catch (Exception e) {
                // The transaction is marked for rollback and the exception rethrown, so the
                // service records the task as FAILED.
                txHandle.markRollback();
                throw e;
            }
        }
    }

    private List<QFilter> parseFilters(String conditionJson) throws Exception {
        List<QFilter> filters = new ArrayList<>();
        // A null or empty condition yields no filters.
        if (StringUtils.isEmpty(conditionJson)) {
            return filters;
        }
        JSONArray conditions = JSONArray.parseArray(conditionJson);
        for (Object o : conditions) {
            JSONObject c = (JSONObject) o;
            filters.add(buildQFilter(c));
        }
        return filters;
    }

    private QFilter buildQFilter(JSONObject condition) throws Exception {
        String field = null;
        String cp = condition.getString("cp");
        Object value = null;
        // Every key other than cp is read in turn, and the last one iterated supplies the field
        // and the value.
        for (String key : condition.keySet()) {
            if ("cp".equals(key)) {
                continue;
            }
            field = key;
            value = parseValue(condition.get(key));
        }
        return new QFilter(field, cp, value);
    }

    // 解析 date 能力的关键字
    private Object parseValue(Object rawValue) throws Exception {
        if (rawValue == null) {
            return null;
        }
        String str = rawValue.toString();
        // A string containing "date" has every "date" removed and the rest parsed as yyyy-MM-dd
        // HH:mm:ss; a parse failure throws ParseException out of clear. Other values pass through
        // unchanged.
        if (str.contains("date")) {
            String dateStr = str.replace("date", "");
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateStr);
        }
        return rawValue;
    }
}
