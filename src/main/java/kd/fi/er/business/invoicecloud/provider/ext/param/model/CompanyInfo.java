/*
 * A buyer company that an invoice check accepts: its tax number and name.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.model;

public class CompanyInfo {

    private String taxNo;
    private String name;

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
