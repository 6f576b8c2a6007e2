/*
 * A bill offered to the invoice package page: its key and display name.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.model;

public class NameAndKey {

    private String key;
    private String name;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
