/*
 * The bill's data model as the before-create extension points see it: they may read values of the
 * bill, but change the business objects they are given rather than the model.
 */
package kd.fi.er.business.invoicecloud.provider.param;

import kd.bos.entity.datamodel.IDataModel;

public class DataModelProxy {

    private final IDataModel model;

    public DataModelProxy(IDataModel model) {
        this.model = model;
    }

    /** The value of the field in row of the entry, under parentRow of its parent entry. */
    public Object getValue(String key, int row, int parentRow) {
        return model.getValue(key, row, parentRow);
    }
}
