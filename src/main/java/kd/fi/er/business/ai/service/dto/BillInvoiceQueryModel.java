/*
 * Groups a bill's ID and entity name with the list of invoice query entries to look up or
 * deduplicate against the invoice folder for that bill.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 票夹查询/去重 - 整单请求
 */
public class BillInvoiceQueryModel implements Serializable {

    private Long billId;
    private String entityName;
    private List<InvoiceQueryModel> queryList;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Returns the stored list without copying; it is null until set.
     */
    public List<InvoiceQueryModel> getQueryList() {
        return queryList;
    }

    public void setQueryList(List<InvoiceQueryModel> queryList) {
        this.queryList = queryList;
    }
}
