/*
 * Who receives the invoices: company, person, and the person's department and company.
 */
package kd.fi.er.common.invoice.model;

/**
 * 收票信息：收票公司、收票人及其部门、公司
 */
public class InvoiceCollectorBo {

    /**
     * The company that receives the invoices, kept apart from collectorCompanyId, which is the
     * company of the collecting person; the two are stored separately and need not match.
     */
    private final Long collectCompanyId;
    private final Long collectorId;
    private final Long collectorDeptId;
    private final Long collectorCompanyId;

    /**
     * Takes the four ids in field order and checks none of them, so any may be null; being final,
     * they cannot change afterwards.
     */
    public InvoiceCollectorBo(Long collectCompanyId, Long collectorId, Long collectorDeptId, Long collectorCompanyId) {
        this.collectCompanyId = collectCompanyId;
        this.collectorId = collectorId;
        this.collectorDeptId = collectorDeptId;
        this.collectorCompanyId = collectorCompanyId;
    }

    public Long getCollectCompanyId() {
        return collectCompanyId;
    }

    public Long getCollectorId() {
        return collectorId;
    }

    public Long getCollectorDeptId() {
        return collectorDeptId;
    }

    public Long getCollectorCompanyId() {
        return collectorCompanyId;
    }
}
