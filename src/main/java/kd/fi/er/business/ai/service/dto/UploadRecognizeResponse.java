/*
 * Carries the outcome of an invoice upload as three lists of recognition results: entries that
 * hold an invoice, entries kept as plain attachments, and entries whose upload failed.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 发票上传识别响应，包含三个列表
 */
public class UploadRecognizeResponse implements Serializable {

    /**
     * Each list stays null until its setter runs, and each getter returns the stored list itself,
     * so a caller's changes to it show up in this response.
     */
    private List<InvoiceRecognizeResultDTO> invoiceList;      // 发票列表（有发票）
    private List<InvoiceRecognizeResultDTO> attachmentList;   // 附件列表（无发票）
    private List<InvoiceRecognizeResultDTO> uploadFailedList; // 上传失败列表

    public List<InvoiceRecognizeResultDTO> getInvoiceList() {
        return invoiceList;
    }

    public void setInvoiceList(List<InvoiceRecognizeResultDTO> invoiceList) {
        this.invoiceList = invoiceList;
    }

    public List<InvoiceRecognizeResultDTO> getAttachmentList() {
        return attachmentList;
    }

    public void setAttachmentList(List<InvoiceRecognizeResultDTO> attachmentList) {
        this.attachmentList = attachmentList;
    }

    public List<InvoiceRecognizeResultDTO> getUploadFailedList() {
        return uploadFailedList;
    }

    public void setUploadFailedList(List<InvoiceRecognizeResultDTO> uploadFailedList) {
        this.uploadFailedList = uploadFailedList;
    }
}
