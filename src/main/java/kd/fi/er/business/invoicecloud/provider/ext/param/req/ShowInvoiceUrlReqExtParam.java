/*
 * Request for showing a bill's invoice list: the bill (cloud key and number), the invoice
 * organisation, the serial numbers, the page mode, an expense entry to link, whether the list is
 * shown on PC or mobile, and whether the invoices come from the database.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import java.util.List;

import kd.fi.er.common.invoice.ext.InvoiceExtParam;

public class ShowInvoiceUrlReqExtParam extends InvoiceExtParam {
    private String billId;
    private String billNumber;
    private Long orgId;
    private List<String> serialNos;
    private String optMode;
    private String relevanceExpenseId;
    private boolean pc;
    private boolean fromDb;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }

    public String getOptMode() {
        return optMode;
    }

    public void setOptMode(String optMode) {
        this.optMode = optMode;
    }

    public String getRelevanceExpenseId() {
        return relevanceExpenseId;
    }

    public void setRelevanceExpenseId(String relevanceExpenseId) {
        this.relevanceExpenseId = relevanceExpenseId;
    }

    public boolean isPc() {
        return pc;
    }

    public void setPc(boolean pc) {
        this.pc = pc;
    }

    public boolean isFromDb() {
        return fromDb;
    }

    public void setFromDb(boolean fromDb) {
        this.fromDb = fromDb;
    }
}
