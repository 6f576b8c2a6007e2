/*
 * One invoice type (a record of er_invoicetype) as the invoice import uses it: its id, its number
 * (the invoice cloud's type code) and name, and whether the insurance premium of an air itinerary
 * of this type stays out of the total.
 */
package kd.fi.er.business.invoicecloud.model;

import kd.bos.dataentity.entity.DynamicObject;

public class InvoiceTypeModel {

    private final Long id;
    private final String number;
    private final String name;
    private final boolean excludeIns;

    /**
     * Reads id, number, name and excludeins from an er_invoicetype record or query row.
     */
    public InvoiceTypeModel(DynamicObject type) {
        this.id = type.getLong("id");
        this.number = type.getString("number");
        this.name = type.getString("name");
        this.excludeIns = type.getBoolean("excludeins");
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isExcludeIns() {
        return excludeIns;
    }
}
