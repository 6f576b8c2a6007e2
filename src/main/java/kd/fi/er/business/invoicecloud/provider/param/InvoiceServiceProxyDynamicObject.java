/*
 * A bill (or other record) as handed to the invoice services and their extension points: it
 * exposes the record's type, key and values for reading, while the record itself stays hidden.
 * Reference values come back wrapped as DynamicObjectProxy.
 */
package kd.fi.er.business.invoicecloud.provider.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class InvoiceServiceProxyDynamicObject {

    private final DynamicObject dynamicObject;

    public InvoiceServiceProxyDynamicObject(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    public DynamicObjectType getDataEntityType() {
        return dynamicObject.getDataEntityType();
    }

    public Object getPkValue() {
        return dynamicObject.getPkValue();
    }

    public boolean containsProperty(String name) {
        return dynamicObject.containsProperty(name);
    }

    public String getString(String name) {
        return dynamicObject.getString(name);
    }

    /**
     * The referenced record, wrapped; null when the reference is empty.
     */
    public DynamicObjectProxy getDynamicObject(String name) {
        DynamicObject ref = dynamicObject.getDynamicObject(name);
        return ref == null ? null : new DynamicObjectProxy(ref);
    }
}
