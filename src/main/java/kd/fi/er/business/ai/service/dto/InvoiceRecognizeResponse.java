/*
 * Carries the outcome of an invoice recognition call as two lists of the same result type, one for
 * electronic invoices and one for non-electronic invoices and attachments.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

public class InvoiceRecognizeResponse implements Serializable {

    /**
     * 发票电子化发票识别结果列表
     */
    private List<InvoiceRecognizeResultDTO> invoiceList;


    /**
     * 发票非电子化&发票附件识别结果列表
     */
    private List<InvoiceRecognizeResultDTO> attachmentList;

    /**
     * Returns the stored list itself, so changes a caller makes to it change this response; null
     * until the setter runs.
     */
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
}
