/*
 * Collects what recognizing one file produced: invoice results, attachment results, and
 * foreign-currency items left for asynchronous recognition.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 单文件发票识别结果
 */
public class SingleFileRecognizeResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 发票识别结果列表
     */
    private final List<InvoiceRecognizeResultDTO> invoiceList = new ArrayList<>(2);

    /**
     * 发票附件识别结果列表
     */
    private final List<InvoiceRecognizeResultDTO> attachmentList = new ArrayList<>(2);

    /**
     * 待异步识别的外币发票项
     */
    private final List<PendingForeignRecognition> pendingForeignList = new ArrayList<>(2);

    /**
     * The lists are final and created empty, so the getters never return null; there are no
     * setters, so callers fill the lists by adding to the returned ones.
     */
    public List<InvoiceRecognizeResultDTO> getInvoiceList() {
        return invoiceList;
    }

    public List<InvoiceRecognizeResultDTO> getAttachmentList() {
        return attachmentList;
    }

    public List<PendingForeignRecognition> getPendingForeignList() {
        return pendingForeignList;
    }

}
