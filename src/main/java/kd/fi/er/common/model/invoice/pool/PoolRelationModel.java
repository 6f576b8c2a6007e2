/*
 * A related-bill row of a billing pool record.
 */
package kd.fi.er.common.model.invoice.pool;

/**
 * 票据池单据关联单据分录
 */
public class PoolRelationModel {

    /**
     * relBillId is text while relEntryId is a Long, so the two ids are held in different forms.
     */
    private String relBillId;
    /**
     * This is a wrapper Long, so it stays null until set, and unboxing it while null throws
     * NullPointerException.
     */
    private Long relEntryId;
    private String entityId;
    private String relbills;

    public String getRelBillId() {
        return relBillId;
    }

    public void setRelBillId(String relBillId) {
        this.relBillId = relBillId;
    }

    public Long getRelEntryId() {
        return relEntryId;
    }

    public void setRelEntryId(Long relEntryId) {
        this.relEntryId = relEntryId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /**
     * relbills is plain text, and nothing here splits or parses it.
     */
    public String getRelbills() {
        return relbills;
    }

    public void setRelbills(String relbills) {
        this.relbills = relbills;
    }
}
