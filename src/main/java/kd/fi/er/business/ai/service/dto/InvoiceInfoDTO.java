/*
 * Holds basic facts about one invoice: serial number, invoice number, type name, total amount,
 * seller name and issue date. All six are plain nullable references with no checks, set and read
 * one by one through the accessors.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 发票基础信息.
 */
public class InvoiceInfoDTO implements Serializable {

    /** 发票流水号 */
    private String serialNo;
    /** 发票号 */
    private String invoiceNo;
    /** 发票类型名称 */
    private String invoiceTypeName;
    /** 发票金额 */
    private BigDecimal totalAmount;
    /** 销售方名称 */
    private String salerName;
    /** 开票日期 */
    private Date invoiceDate;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceTypeName() {
        return invoiceTypeName;
    }

    public void setInvoiceTypeName(String invoiceTypeName) {
        this.invoiceTypeName = invoiceTypeName;
    }

    /**
     * BigDecimal keeps the amount exact. Compare amounts with compareTo, because equals also
     * compares scale, so 10.0 and 10.00 are not equal under equals.
     */
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    /**
     * Returns the stored Date itself, so changing it changes this object.
     */
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }
}
