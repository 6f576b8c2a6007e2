/*
 * The body of the invoice cloud's standard status update (sent as JSON): the bill (bxd_key and
 * number), the new status number, the invoices with their deduction data, the cover, the
 * creator, and where the update comes from.
 */
package kd.fi.er.business.invoicecloud.provider.param.std;

import java.util.List;

/**
 * A plain bean whose fields are in alphabetical order; no field carries a JSONField annotation,
 * unlike SaveVoucherRequestParam, so no field is kept out of the JSON by annotation.
 */
public class UpdateInvoiceStatusStdReqParam {
    /**
     * As in UpdateInvoiceStatusReqParam, attachment file ids are held in one String rather than a
     * list.
     */
    private String attachmentFids;
    private String billNumber;
    /**
     * The underscore is kept in the field name and in its accessors getBxd_key and setBxd_key.
     */
    private String bxd_key;
    private String coverBase64;
    private String coverFileType;
    private String coverNumber;
    private String creatorEmail;
    private String creatorId;
    private String creatorName;
    private String creatorPhone;
    /**
     * Typed List<?>, so a list of any element type can be set; code that reads it through the
     * getter gets its elements only as Object and cannot add non-null elements without a cast.
     */
    private List<?> invoiceData;
    /**
     * This is a String, while UpdateInvoiceStatusReqParam holds an InvoiceStatusEnum, so the
     * status must be turned into its string form before it is set here.
     */
    private String invoiceStatus;
    private String reimbursingId;
    /**
     * A plain String; this class does not enforce any set of allowed values for it.
     */
    private String resource;
    private String ticketParam;

    public String getAttachmentFids() {
        return attachmentFids;
    }

    public void setAttachmentFids(String attachmentFids) {
        this.attachmentFids = attachmentFids;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getBxd_key() {
        return bxd_key;
    }

    public void setBxd_key(String bxd_key) {
        this.bxd_key = bxd_key;
    }

    public String getCoverBase64() {
        return coverBase64;
    }

    public void setCoverBase64(String coverBase64) {
        this.coverBase64 = coverBase64;
    }

    public String getCoverFileType() {
        return coverFileType;
    }

    public void setCoverFileType(String coverFileType) {
        this.coverFileType = coverFileType;
    }

    public String getCoverNumber() {
        return coverNumber;
    }

    public void setCoverNumber(String coverNumber) {
        this.coverNumber = coverNumber;
    }

    public String getCreatorEmail() {
        return creatorEmail;
    }

    public void setCreatorEmail(String creatorEmail) {
        this.creatorEmail = creatorEmail;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreatorPhone() {
        return creatorPhone;
    }

    public void setCreatorPhone(String creatorPhone) {
        this.creatorPhone = creatorPhone;
    }

    public List<?> getInvoiceData() {
        return invoiceData;
    }

    public void setInvoiceData(List<?> invoiceData) {
        this.invoiceData = invoiceData;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getReimbursingId() {
        return reimbursingId;
    }

    public void setReimbursingId(String reimbursingId) {
        this.reimbursingId = reimbursingId;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getTicketParam() {
        return ticketParam;
    }

    public void setTicketParam(String ticketParam) {
        this.ticketParam = ticketParam;
    }
}
