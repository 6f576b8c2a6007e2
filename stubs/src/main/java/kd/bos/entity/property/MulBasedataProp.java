// Stand-in for the platform: a multi-select reference; each row refers through "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicCollectionProperty {

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    /** The id of the referenced object in a row (fbasedataid_id, or the id of fbasedataid). */
    public DynamicProperty getRefIdProp() {
        return new DynamicProperty("fbasedataid_id") {
            @Override
            public Object getValue(Object row) {
                Object id = ((DynamicObject) row).get("fbasedataid_id");
                return id != null ? id : Values.plain(((DynamicObject) row).get("fbasedataid"));
            }

            @Override
            public void setValue(Object row, Object value) {
                ((DynamicObject) row).set("fbasedataid_id", value);
                ((DynamicObject) row).set("fbasedataid", value);
            }
        };
    }
}
