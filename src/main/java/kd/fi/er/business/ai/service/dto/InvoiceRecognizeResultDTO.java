/*
 * What recognizing one invoice (or a file without invoices) gave.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * What recognizing one invoice (or a file without invoices) gave: the file, the invoice's serial number, type, code, number, date and amount, and an error message.
 */
public class InvoiceRecognizeResultDTO implements Serializable {

    /**
     * Fixed serialVersionUID, so serialized results stay readable across compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Nothing ties the fields together, so a result may carry only the file name and url and leave
     * every invoice field null.
     */
    private String fileName;
    private String fileUrl;
    private String serialNo;
    private String invoiceType;
    private String invoiceCode;
    private String invoiceNo;
    /**
     * The invoice date is kept as a plain string with no parsing or format check; sorting or
     * comparing it is lexical and only works if every value uses the same layout.
     */
    private String invoiceDate;
    /**
     * Null until set; the scale is kept as given, so 100 and 100.00 are not equal under equals but
     * compareTo returns 0.
     */
    private BigDecimal totalAmount;
    /**
     * The class has no success flag; this message is the only field here that can signal a problem
     * with the recognition.
     */
    private String errorMsg;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
