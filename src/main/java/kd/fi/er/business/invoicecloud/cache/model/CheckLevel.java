/*
 * The checking level of a company's invoice-cloud settings (reimed_ci): how strictly reimbursed
 * invoices are checked. With StrictControl an invoice already reimbursed may not be used again.
 */
package kd.fi.er.business.invoicecloud.cache.model;

public enum CheckLevel {
    StrictControl("strict");

    private final String value;

    CheckLevel(String value) {
        this.value = value;
    }

    /**
     * The code stored in reimed_ci.
     */
    public String getValue() {
        return value;
    }
}
