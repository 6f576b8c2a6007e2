// Stand-in for the platform: a join of two DataSets on equal fields, then the selected fields.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.Values;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final boolean leftJoin;
    private final List<String[]> on = new ArrayList<>();
    private String[] fields;

    JoinDataSet(DataSet left, DataSet right, boolean leftJoin) {
        this.left = left;
        this.right = right;
        this.leftJoin = leftJoin;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    /** The fields of the result, taken from the left row, else from the right one. */
    public JoinDataSet select(String[] fields) {
        this.fields = fields;
        return this;
    }

    public DataSet finish() {
        List<Row> out = new ArrayList<>();
        List<Row> rights = new ArrayList<>();
        right.forEachRemaining(rights::add);
        while (left.hasNext()) {
            Row l = left.next();
            boolean matched = false;
            for (Row r : rights) {
                if (joins(l, r)) {
                    matched = true;
                    out.add(combine(l, r));
                }
            }
            if (!matched && leftJoin) {
                out.add(combine(l, null));
            }
        }
        return new DataSet(out);
    }

    private boolean joins(Row l, Row r) {
        for (String[] pair : on) {
            Object a = l.get(pair[0]);
            Object b = r.get(pair[1]);
            if (a == null || b == null || !Values.eq(a, b)) {
                return false;
            }
        }
        return true;
    }

    private Row combine(Row l, Row r) {
        Map<String, Object> all = new LinkedHashMap<>();
        if (r != null) {
            all.putAll(r.values());
        }
        all.putAll(l.values());
        if (fields == null) {
            return new Row(all);
        }
        Map<String, Object> picked = new LinkedHashMap<>();
        Row joined = new Row(all);
        for (String f : fields) {
            picked.put(f, joined.values().containsKey(f) ? joined.values().get(f) : null);
        }
        return new Row(picked);
    }
}
