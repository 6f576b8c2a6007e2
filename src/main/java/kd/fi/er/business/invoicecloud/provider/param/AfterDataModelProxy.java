/*
 * The bill's data model as the after-create extension points see it: they may check which fields
 * the bill has and write values into the rows just created.
 */
package kd.fi.er.business.invoicecloud.provider.param;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;

public class AfterDataModelProxy {

    private final IDataModel model;

    public AfterDataModelProxy(IDataModel model) {
        this.model = model;
    }

    /** The field of the bill, or null when the bill has no field of that name. */
    public IDataEntityProperty getProperty(String key) {
        return model.getProperty(key);
    }

    public void setValue(String key, Object value, int row) {
        model.setValue(key, value, row);
    }
}
