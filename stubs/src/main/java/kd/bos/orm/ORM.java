// Stand-in for the platform: ids for new objects and plain rows from a DataSet.
package kd.bos.orm;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return DB.genLongId(entity);
    }

    public long genLongId(IDataEntityType type) {
        return DB.genLongId(type.getName());
    }

    public long[] genLongIds(String entity, int count) {
        return DB.genLongIds(entity, count);
    }

    /** Gives the object and its entry rows (at any depth) an id where they have none. */
    public void setPrimaryKey(DynamicObject obj) {
        if (Values.isEmpty(obj.getPkValue()) || Values.eq(obj.getPkValue(), 0L)) {
            obj.set("id", genLongId(obj.getDataEntityType().getName()));
        }
        for (Object v : obj.getDataStorage().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    setPrimaryKey(row);
                }
            }
        }
    }

    /** The rows of the DataSet as DynamicObjects keyed by the field names. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        DynamicObjectType type = new DynamicObjectType("dataset");
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Row row : ds) {
            DynamicObject obj = new DynamicObject(type);
            for (Map.Entry<String, Object> e : row.values().entrySet()) {
                obj.set(e.getKey(), e.getValue());
            }
            rows.add(obj);
        }
        return rows;
    }
}
