/*
 * One company's invoice-cloud settings (a record of er_bd_kdinvoicecloudcfg) as the invoice code
 * uses them: the client credentials and encryption key, the company's name and tax number, the
 * invoice org, the checking level and the deduction and currency switches (stored codes, read as
 * they are). ErCacheUtils builds it from the record. genTicketParam signs a short-lived ticket
 * that tells the invoice cloud which company and user a page or request is for.
 */
package kd.fi.er.business.invoicecloud.cache.model;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.bos.context.RequestContext;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.lang3.StringUtils;

public class InvoiceCloudCfgBO {

    private String clientId;
    private String clientSecret;
    private String encryptKey;
    private String firmname;
    private String taxRegnum;
    private Long invoiceOrgId;
    private String reimedCi;
    private String deductibleoftaxpayer;
    private String nonOffsetComputOutAount;
    private String nonOffsetImportTaxAmount;
    private String offsetOnlyFromInvoice;
    private String isSameWLUnitInvoice;
    private Long invoiceCurrency;

    /**
     * "payload.sign": payload is the URL-safe Base64 of {"client_id","tin","eid","timestamp"}
     * (eid = current user), sign the hex HMAC-SHA256 of the payload text keyed with the encrypt key,
     * or with the client secret when no encrypt key is set.
     */
    public String genTicketParam() {
        JSONObject ticket = new JSONObject(true);
        ticket.put("client_id", clientId);
        ticket.put("tin", taxRegnum);
        ticket.put("eid", RequestContext.get().getUserId());
        ticket.put("timestamp", System.currentTimeMillis());
        String payload = ticket.toJSONString();
        String key = StringUtils.isNotBlank(encryptKey) ? encryptKey : StringUtils.defaultString(clientSecret);
        String sign = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, key.getBytes(StandardCharsets.UTF_8)).hmacHex(payload);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + sign;
    }

    public String getClientId() {
        return clientId;
    }

    void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getEncryptKey() {
        return encryptKey;
    }

    void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }

    public String getFirmname() {
        return firmname;
    }

    void setFirmname(String firmname) {
        this.firmname = firmname;
    }

    public String getTaxRegnum() {
        return taxRegnum;
    }

    void setTaxRegnum(String taxRegnum) {
        this.taxRegnum = taxRegnum;
    }

    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }

    /**
     * The checking level code; "" when none is set.
     */
    public String getReimedCi() {
        return reimedCi;
    }

    void setReimedCi(String reimedCi) {
        this.reimedCi = StringUtils.defaultString(reimedCi);
    }

    public String getDeductibleoftaxpayer() {
        return deductibleoftaxpayer;
    }

    void setDeductibleoftaxpayer(String deductibleoftaxpayer) {
        this.deductibleoftaxpayer = deductibleoftaxpayer;
    }

    public String getNonOffsetComputOutAount() {
        return nonOffsetComputOutAount;
    }

    void setNonOffsetComputOutAount(String nonOffsetComputOutAount) {
        this.nonOffsetComputOutAount = nonOffsetComputOutAount;
    }

    public String getNonOffsetImportTaxAmount() {
        return nonOffsetImportTaxAmount;
    }

    void setNonOffsetImportTaxAmount(String nonOffsetImportTaxAmount) {
        this.nonOffsetImportTaxAmount = nonOffsetImportTaxAmount;
    }

    public String getOffsetOnlyFromInvoice() {
        return offsetOnlyFromInvoice;
    }

    void setOffsetOnlyFromInvoice(String offsetOnlyFromInvoice) {
        this.offsetOnlyFromInvoice = offsetOnlyFromInvoice;
    }

    public String getIsSameWLUnitInvoice() {
        return isSameWLUnitInvoice;
    }

    void setIsSameWLUnitInvoice(String isSameWLUnitInvoice) {
        this.isSameWLUnitInvoice = isSameWLUnitInvoice;
    }

    /**
     * The id of the currency invoices are imported in; null when none is set.
     */
    public Long getInvoiceCurrency() {
        return invoiceCurrency;
    }

    void setInvoiceCurrency(Long invoiceCurrency) {
        this.invoiceCurrency = invoiceCurrency;
    }
}
