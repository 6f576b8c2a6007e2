// Stand-in for the platform: the schema tables that hold the store's records (the table's comment names the entity, or
// entity.entry). Before raw SQL runs, the tables it names are filled from the records; after it writes, the rows go
// back into the records. Column fid is the record's id (of an entry table: the owner's, with fentryid the row's), fx
// is field x, and fxid the id of reference x (unless the column's comment is 'number'). A whole-number column (other
// than such an xid) types its field as a whole number, a decimal column as an amount.
package kd.bos.host;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;

public final class EntityTables {

    private static final Map<String, String[]> TARGETS = new HashMap<>();
    private static final Map<String, List<String>> COLUMNS = new HashMap<>();
    private static final Map<String, String> KINDS = Map.of("integer", "integer", "smallint", "integer", "bigint", "long",
            "numeric", "amount");
    private static final List<String[]> FIELD_TYPES = new ArrayList<>();

    private EntityTables() {
    }

    /** Reads which tables hold which entity (or entry), once after the schema is made. */
    public static void init(Connection c) throws SQLException {
        try (ResultSet rs = c.createStatement().executeQuery("select table_name, remarks from information_schema.tables"
                + " where remarks is not null and remarks <> ''")) {
            while (rs.next()) {
                TARGETS.put(rs.getString(1).toLowerCase(), rs.getString(2).split("\\."));
            }
        }
        for (String table : TARGETS.keySet()) {
            List<String> columns = new ArrayList<>();
            try (ResultSet rs = c.createStatement().executeQuery("select column_name, data_type, remarks"
                    + " from information_schema.columns where table_name = '" + table + "' order by ordinal_position")) {
                while (rs.next()) {
                    String col = rs.getString(1).toLowerCase();
                    String kind = KINDS.get(rs.getString(2));
                    columns.add(col);
                    if (kind != null && (!col.endsWith("id") || "number".equals(rs.getString(3)))) { // else xid may hold the id of reference x
                        String[] target = TARGETS.get(table);
                        String path = (target.length > 1 ? target[1] + "." : "") + col.substring(1);
                        FIELD_TYPES.add(new String[] {target[0], path, kind});
                    }
                }
            }
            COLUMNS.put(table, columns);
        }
    }

    /** The fields that the whole-number and decimal columns of entity tables type: {entity, field path, type}. */
    public static List<String[]> fieldTypes() {
        DB.query(DBRoute.of("er"), "select 1", rs -> null); // the schema is read once, on the first use of the database
        return FIELD_TYPES;
    }

    /** Fills the entity tables that the SQL names from the store's records; returns them. */
    @SuppressWarnings("unchecked")
    public static List<String> fill(Connection c, String sql) throws SQLException {
        List<String> named = new ArrayList<>();
        for (String table : TARGETS.keySet()) {
            if (Pattern.compile("\\b" + table + "\\b").matcher(sql.toLowerCase()).find()) {
                named.add(table);
            }
        }
        for (String table : named) {
            String[] target = TARGETS.get(table);
            List<String> columns = COLUMNS.get(table);
            c.createStatement().executeUpdate("delete from " + table);
            String marks = String.join(",", columns.stream().map(x -> "?").toList());
            try (PreparedStatement ps = c.prepareStatement("insert into " + table + " (" + String.join(",", columns)
                    + ") values (" + marks + ")")) {
                for (DynamicObject rec : MemoryStore.records(target[0])) {
                    Object rows = target.length == 1 ? List.of(rec) : rec.get(target[1]);
                    for (DynamicObject row : rows instanceof List ? (List<DynamicObject>) rows : List.<DynamicObject>of()) {
                        if (Values.eq(row.getPkValue(), 0L)) { // a row is given its id, as a saved one has
                            row.set("id", DB.genLongId(table));
                        }
                        for (int i = 0; i < columns.size(); i++) {
                            String col = columns.get(i);
                            Object v = "fid".equals(col) ? rec.getPkValue()
                                    : "fentryid".equals(col) && target.length > 1 ? row.getPkValue() : value(row, col.substring(1));
                            ps.setObject(i + 1, v instanceof Date ? new Timestamp(((Date) v).getTime()) : v);
                        }
                        ps.executeUpdate();
                    }
                }
            }
        }
        return named;
    }

    /** Copies the rows of the tables back into the records (a row without record adds one); changed records count as saved. */
    public static void store(Connection c, List<String> tables) throws SQLException {
        for (String table : tables) {
            String[] target = TARGETS.get(table);
            List<String> columns = COLUMNS.get(table);
            try (ResultSet rs = c.createStatement().executeQuery("select * from " + table)) {
                while (rs.next()) {
                    DynamicObject rec = MemoryStore.find(target[0], rs.getObject("fid"));
                    boolean changed = rec == null && target.length == 1;
                    if (changed) {
                        rec = EntityMetadataCache.getDataEntityType(target[0]).createInstance();
                        rec.set("id", rs.getObject("fid"));
                        MemoryStore.put(rec);
                    }
                    DynamicObject row = target.length == 1 || rec == null ? rec : row(rec.getDynamicObjectCollection(target[1]),
                            rs.getObject("fentryid"));
                    for (int i = 0; row != null && i < columns.size(); i++) {
                        String col = columns.get(i);
                        if (!"fid".equals(col) && !("fentryid".equals(col) && target.length > 1)) {
                            Object v = rs.getObject(i + 1);
                            changed |= set(row, col.substring(1), v instanceof Clob ? rs.getString(i + 1) : v);
                        }
                    }
                    if (changed && rec != null) {
                        Journal.saved(target[0], rec.getPkValue());
                    }
                }
            }
        }
    }

    /** Field x of the object, else (for xid) the id of its reference x. */
    private static Object value(DynamicObject obj, String field) {
        Object v = obj.get(field);
        if (v == null && field.endsWith("id")) {
            v = obj.get(field.substring(0, field.length() - 2));
        }
        v = Values.plain(v);
        return v instanceof Collection ? null : v;
    }

    private static DynamicObject row(DynamicObjectCollection rows, Object pk) {
        for (DynamicObject row : rows) {
            if (Values.eq(row.getPkValue(), pk)) {
                return row;
            }
        }
        DynamicObject row = rows.addNew();
        row.set("id", pk);
        return row;
    }

    /** Sets field x (or reference x of column xid) when the value differs; true when it did. */
    private static boolean set(DynamicObject obj, String field, Object v) {
        DynamicProperty p = field.endsWith("id") && !obj.containsProperty(field)
                ? obj.getDynamicObjectType().getProperty(field.substring(0, field.length() - 2)) : null;
        String name = p instanceof DynamicComplexProperty ? p.getName() : field;
        if (Values.eq(obj.get(name), v)) {
            return false;
        }
        if (p instanceof DynamicComplexProperty && v != null) {
            DynamicObjectType refType = ((DynamicComplexProperty) p).getDynamicComplexPropertyType();
            DynamicObject found = MemoryStore.find(refType.getName(), v);
            v = found != null ? found : new DynamicObject(refType, v);
        }
        obj.set(name, v);
        return true;
    }
}
