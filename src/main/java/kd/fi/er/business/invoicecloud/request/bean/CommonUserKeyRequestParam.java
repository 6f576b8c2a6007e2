/*
 * The request for an invoice-cloud user key: the key under which the cloud's pages and pushes
 * know one bill (bxd_key, billNumber, billType) of one user (eid) of one company (tin, ghf_mc),
 * signed with the client id, timestamp and sign. random is the key of the page's message channel.
 * Sent as JSON with these field names.
 */
package kd.fi.er.business.invoicecloud.request.bean;

public class CommonUserKeyRequestParam {

    private String timestamp;
    private String client_id;
    private String sign;
    private String tin;
    private String ghf_mc;
    private String eid;
    private String billNumber;
    private String bxd_key;
    private String billType;
    private String random;
    private String ticketParam;

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getClient_id() {
        return client_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getTin() {
        return tin;
    }

    public void setTin(String tin) {
        this.tin = tin;
    }

    public String getGhf_mc() {
        return ghf_mc;
    }

    public void setGhf_mc(String ghf_mc) {
        this.ghf_mc = ghf_mc;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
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

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getRandom() {
        return random;
    }

    public void setRandom(String random) {
        this.random = random;
    }

    public String getTicketParam() {
        return ticketParam;
    }

    public void setTicketParam(String ticketParam) {
        this.ticketParam = ticketParam;
    }
}
