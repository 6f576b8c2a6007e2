/*
 * The seller and buyer of a billing pool record.
 */
package kd.fi.er.common.model.invoice.pool;

/**
 * 票据池单据购销方信息
 */
public class PoolSellerPurchaserModel {

    /**
     * The buyer and seller ids are Longs that stay null until set. Nothing links an id to its name
     * or tax number, and unboxing a null id throws.
     */
    private Long buyerOrgId;
    private String buyerOrgName;
    /**
     * Tax numbers are kept as text, and no format or length check is made on them.
     */
    private String buyerTaxNo;
    private Long sellerOrgId;
    /**
     * makeOutCompName and salerTaxNo_h are set independently of sellerOrgId, and nothing here
     * keeps the three consistent.
     */
    private String makeOutCompName;
    private String salerTaxNo_h;

    public Long getBuyerOrgId() {
        return buyerOrgId;
    }

    public void setBuyerOrgId(Long buyerOrgId) {
        this.buyerOrgId = buyerOrgId;
    }

    public String getBuyerOrgName() {
        return buyerOrgName;
    }

    public void setBuyerOrgName(String buyerOrgName) {
        this.buyerOrgName = buyerOrgName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public Long getSellerOrgId() {
        return sellerOrgId;
    }

    public void setSellerOrgId(Long sellerOrgId) {
        this.sellerOrgId = sellerOrgId;
    }

    public String getMakeOutCompName() {
        return makeOutCompName;
    }

    public void setMakeOutCompName(String makeOutCompName) {
        this.makeOutCompName = makeOutCompName;
    }

    /**
     * The getter keeps the underscore spelling, so the bean property name is salerTaxNo_h.
     */
    public String getSalerTaxNo_h() {
        return salerTaxNo_h;
    }

    public void setSalerTaxNo_h(String salerTaxNo_h) {
        this.salerTaxNo_h = salerTaxNo_h;
    }
}
