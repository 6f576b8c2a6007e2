/*
 * Pairs a recognition result with a file model for later asynchronous foreign-currency
 * recognition; both references are final, set once in the constructor, with no null checks.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * 待异步处理的外币识别项
 */
public class PendingForeignRecognition implements Serializable {

    private final InvoiceRecognizeResultDTO dto;
    private final InvoiceFileModel fileModel;

    public PendingForeignRecognition(InvoiceRecognizeResultDTO dto, InvoiceFileModel fileModel) {
        this.dto = dto;
        this.fileModel = fileModel;
    }

    public InvoiceRecognizeResultDTO getDto() {
        return dto;
    }

    public InvoiceFileModel getFileModel() {
        return fileModel;
    }

}
