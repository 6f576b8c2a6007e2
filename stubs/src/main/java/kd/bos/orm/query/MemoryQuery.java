// Stand-in for the platform: selection, filtering, ordering and flat rows over the records of the MemoryStore.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.MemoryStore;

public final class MemoryQuery {

    private MemoryQuery() {
    }

    /** The records of the entity that pass the filters (an entry condition holds if any row meets it), ordered and cut to top. */
    public static List<DynamicObject> select(String entity, QFilter[] filters, String orderBy, int top) {
        List<Map.Entry<DynamicObject, Map<String, DynamicObject>>> hits = new ArrayList<>();
        for (DynamicObject obj : MemoryStore.records(entity)) {
            if (QFilter.testAll(filters, obj, new HashMap<>())) {
                hits.add(Map.entry(obj, new HashMap<>()));
            }
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Map.Entry<DynamicObject, Map<String, DynamicObject>> hit : order(hits, orderBy, top)) {
            result.add(hit.getKey());
        }
        return result;
    }

    /** Flat rows keyed by the selector's names or aliases; one row per entry row when entry fields are selected. */
    public static DynamicObjectCollection query(String entity, String selector, QFilter[] filters, String orderBy, int top) {
        List<String[]> fields = fields(selector);
        Set<String> entryPaths = new LinkedHashSet<>();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        for (String[] f : fields) {
            entryPaths.addAll(entryPaths(type, f[0]));
        }
        List<Map.Entry<DynamicObject, Map<String, DynamicObject>>> hits = new ArrayList<>();
        for (DynamicObject obj : MemoryStore.records(entity)) {
            for (Map<String, DynamicObject> rows : expand(obj, entryPaths)) {
                if (QFilter.testAll(filters, obj, rows)) {
                    hits.add(Map.entry(obj, rows));
                }
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Map.Entry<DynamicObject, Map<String, DynamicObject>> hit : order(hits, orderBy, top)) {
            DynamicObject row = new DynamicObject(rowType);
            for (String[] f : fields) {
                row.set(f[1], Values.plain(values(hit.getKey(), f[0], hit.getValue()).get(0)));
            }
            result.add(row);
        }
        return result;
    }

    /** Selector "a, b.c as x, d e" as pairs of path and name. */
    public static List<String[]> fields(String selector) {
        List<String[]> fields = new ArrayList<>();
        if (selector == null) {
            return fields;
        }
        for (String part : selector.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String alias = words.length >= 3 && "as".equalsIgnoreCase(words[1]) ? words[2] : words.length == 2 ? words[1] : words[0];
            fields.add(new String[] {words[0], alias});
        }
        return fields;
    }

    /** The values at a property path: entries bound in rows give their bound row, others every row. */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> rows) {
        List<Object> out = new ArrayList<>();
        walk(obj, path.split("\\."), 0, "", rows, out);
        if (out.isEmpty()) {
            out.add(null);
        }
        return out;
    }

    private static void walk(DynamicObject cur, String[] segs, int i, String prefix, Map<String, DynamicObject> rows, List<Object> out) {
        String name = segs[i];
        String path = prefix.isEmpty() ? name : prefix + "." + name;
        Object v = "id".equalsIgnoreCase(name) ? cur.getPkValue() : cur.get(name);
        boolean last = i == segs.length - 1;
        if (v instanceof DynamicObjectCollection) {
            if (rows.containsKey(path)) {
                DynamicObject row = rows.get(path);
                if (row == null || last) {
                    out.add(row);
                } else {
                    walk(row, segs, i + 1, path, rows, out);
                }
            } else if (((DynamicObjectCollection) v).isEmpty()) {
                out.add(null);
            } else {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (last) {
                        out.add(row);
                    } else {
                        walk(row, segs, i + 1, path, rows, out);
                    }
                }
            }
        } else if (last) {
            if (v instanceof Collection) {
                out.addAll((Collection<?>) v);
            } else {
                out.add(v);
            }
        } else if (v instanceof DynamicObject) {
            walk((DynamicObject) v, segs, i + 1, path, rows, out);
        } else {
            out.add(i + 2 == segs.length && "id".equalsIgnoreCase(segs[i + 1]) ? v : null);
        }
    }

    /** The entry paths (tripentry, tripentry.entryentity) along a property path. */
    private static List<String> entryPaths(DynamicObjectType type, String path) {
        List<String> paths = new ArrayList<>();
        String prefix = "";
        for (String seg : path.split("\\.")) {
            if (type == null) {
                break;
            }
            prefix = prefix.isEmpty() ? seg : prefix + "." + seg;
            DynamicProperty p = type.getProperty(seg);
            if (p instanceof DynamicCollectionProperty) {
                paths.add(prefix);
                type = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
            } else {
                type = null;
            }
        }
        return paths;
    }

    /** Every combination of bound entry rows (an empty entry binds null, as a left join). */
    private static List<Map<String, DynamicObject>> expand(DynamicObject obj, Set<String> entryPaths) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>());
        for (String path : entryPaths) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> rows : result) {
                Map<String, DynamicObject> probe = new HashMap<>(rows);
                probe.remove(path);
                List<Object> found = new ArrayList<>();
                int dot = path.lastIndexOf('.');
                Object owner = dot < 0 ? obj : values(obj, path.substring(0, dot), probe).get(0);
                Object coll = owner instanceof DynamicObject ? ((DynamicObject) owner).get(path.substring(dot + 1)) : null;
                if (coll instanceof DynamicObjectCollection) {
                    found.addAll((DynamicObjectCollection) coll);
                }
                if (found.isEmpty()) {
                    found.add(null);
                }
                for (Object row : found) {
                    Map<String, DynamicObject> bound = new HashMap<>(rows);
                    bound.put(path, (DynamicObject) row);
                    next.add(bound);
                }
            }
            result = next;
        }
        return result;
    }

    /** Orders by "a desc, b" (empty values first when ascending) and keeps the first top (all when top is 0 or less). */
    private static <T extends Map.Entry<DynamicObject, Map<String, DynamicObject>>> List<T> order(List<T> hits, String orderBy, int top) {
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<T> cmp = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                String path = words[0];
                boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
                Comparator<T> c = (a, b) -> {
                    Object x = Values.plain(values(a.getKey(), path, a.getValue()).get(0));
                    Object y = Values.plain(values(b.getKey(), path, b.getValue()).get(0));
                    Integer r = x == null || y == null ? Boolean.compare(x != null, y != null) : Values.compare(x, y);
                    return r == null ? 0 : r;
                };
                c = desc ? c.reversed() : c;
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            hits.sort(cmp);
        }
        return top > 0 && hits.size() > top ? new ArrayList<>(hits.subList(0, top)) : hits;
    }
}
