/*
 * A record referenced from a bill seen by the invoice services (for example the bill's creator):
 * read access to its key, texts and localized texts.
 */
package kd.fi.er.business.invoicecloud.provider.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class DynamicObjectProxy {

    private final DynamicObject dynamicObject;

    public DynamicObjectProxy(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    public Object getPkValue() {
        return dynamicObject.getPkValue();
    }

    public String getString(String name) {
        return dynamicObject.getString(name);
    }

    public ILocaleString getLocaleString(String name) {
        return dynamicObject.getLocaleString(name);
    }
}
