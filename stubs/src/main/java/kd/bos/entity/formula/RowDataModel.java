// Stand-in for the platform: reads fields for an expression from a row (an entry row, whose header is its parent, or a bill).
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

public class RowDataModel {

    private final IDataModel model;
    private DynamicObject row;

    public RowDataModel(String entityName, IDataModel model) {
        this.model = model;
    }

    public RowDataModel(String entityName, MainEntityType type) {
        this.model = null;
    }

    public void setRowContext(DynamicObject row) {
        this.row = row;
    }

    public void setRowContext(DynamicObject row, int rowIndex) {
        this.row = row;
    }

    DynamicObject getRowContext() {
        return row;
    }

    /** The field (a path like org.id allowed) from the row, else from its parent objects; false when no one has it. */
    public boolean tryGetValue(String field, OutValue<Object> value) {
        String head = field.contains(".") ? field.substring(0, field.indexOf('.')) : field;
        Object current = row != null ? row : model != null ? model.getDataEntity() : null;
        while (current instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) current;
            if (obj.getDataStorage().containsKey(head) || obj.getDynamicObjectType().getProperty(head) != null) {
                value.set(obj.get(field));
                return true;
            }
            current = obj.getParent();
        }
        value.set(null);
        return false;
    }
}
