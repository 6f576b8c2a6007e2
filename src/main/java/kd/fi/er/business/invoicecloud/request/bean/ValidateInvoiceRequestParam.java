/*
 * Serializable request holder for invoice validation: a set of string fields with plain getters
 * and setters, no checks and no defaults, so any field may be null.
 */
package kd.fi.er.business.invoicecloud.request.bean;

import java.io.Serializable;

public class ValidateInvoiceRequestParam implements Serializable{


    /**
     * The fixed serialVersionUID keeps instances serialized by one build readable by another while
     * the fields stay compatible; changing it makes earlier serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = -405007647409392923L;

    /**发票序列号*/
    private String serialNo;
    private String expenseId;
    private String clientId;
    /**
     * Kept as an opaque string; nothing in this class parses or checks it.
     */
    private String ticketParam;
    /**收票方名称*/
    private String checkBuyerName;
    /**收票方-纳税人识别号*/
    private String checkBuyerTaxNo;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getExpenseId() {
        return expenseId;
    }

    public void setExpenseId(String expenseId) {
        this.expenseId = expenseId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getTicketParam() {
        return ticketParam;
    }

    public void setTicketParam(String ticketParam) {
        this.ticketParam = ticketParam;
    }

    public String getCheckBuyerName() {
        return checkBuyerName;
    }

    public void setCheckBuyerName(String checkBuyerName) {
        this.checkBuyerName = checkBuyerName;
    }

    public String getCheckBuyerTaxNo() {
        return checkBuyerTaxNo;
    }

    public void setCheckBuyerTaxNo(String checkBuyerTaxNo) {
        this.checkBuyerTaxNo = checkBuyerTaxNo;
    }
}
