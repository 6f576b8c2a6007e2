// Stand-in for the platform: flat rows from the MemoryStore keyed by the selector's names (one per entry row when entry fields are selected).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.MemoryQuery;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String selector, QFilter[] filters) {
        return MemoryQuery.query(entity, selector, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selector, QFilter[] filters, String orderBy) {
        return MemoryQuery.query(entity, selector, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selector, QFilter[] filters, String orderBy, int top) {
        return MemoryQuery.query(entity, selector, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String selector, QFilter[] filters) {
        DynamicObjectCollection rows = MemoryQuery.query(entity, selector, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !MemoryQuery.select(entity, filters, null, 1).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : MemoryQuery.select(entity, filters, orderBy, top)) {
            pks.add(obj.getPkValue());
        }
        return pks;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selector, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, selector, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selector, QFilter[] filters, String orderBy, int top) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject obj : MemoryQuery.query(entity, selector, filters, orderBy, top)) {
            Map<String, Object> values = new LinkedHashMap<>(obj.getDataStorage());
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }
}
