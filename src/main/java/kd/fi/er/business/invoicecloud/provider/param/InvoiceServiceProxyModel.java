/*
 * The data model of a bill as the invoice services see it: the bill's data entity, wrapped for
 * the invoice extension points.
 */
package kd.fi.er.business.invoicecloud.provider.param;

import kd.bos.entity.datamodel.IDataModel;

public class InvoiceServiceProxyModel {

    private final IDataModel model;

    public InvoiceServiceProxyModel(IDataModel model) {
        this.model = model;
    }

    public InvoiceServiceProxyDynamicObject getDataEntity() {
        return new InvoiceServiceProxyDynamicObject(model.getDataEntity());
    }

    public InvoiceServiceProxyDynamicObject getDataEntity(boolean includeEntries) {
        return new InvoiceServiceProxyDynamicObject(model.getDataEntity(includeEntries));
    }
}
