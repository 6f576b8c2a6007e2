/*
 * Query of the built-in invoice cloud for the invoices of one bill: the invoices' serial numbers
 * and the bill (entity, bill type and id). It is sent to the cloud as its JSON form.
 */
package kd.fi.er.common.model.invoice.xh;

import java.util.List;

public class QueryInvoiceDetailParam {

    private List<String> serialNos;
    private String entityId;
    private String billType;
    private String billId;

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }
}
