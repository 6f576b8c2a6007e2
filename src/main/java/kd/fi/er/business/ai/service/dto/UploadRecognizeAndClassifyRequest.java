/*
 * Request for recognizing uploaded images and classifying them by expense subject; it carries the
 * bill invoice base data and an optional free-text expense hint.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * 上传图片后识别科目并分类的请求参数
 */
public class UploadRecognizeAndClassifyRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 报销单基础数据
     */
    private BillInvoiceModel billInvoice;

    /**
     * 用户填写的费用描述，可选
     */
    private String expenseHint;

    public BillInvoiceModel getBillInvoice() {
        return billInvoice;
    }

    public void setBillInvoice(BillInvoiceModel billInvoice) {
        this.billInvoice = billInvoice;
    }

    /**
     * May be null because the hint is optional; it is stored and returned as given.
     */
    public String getExpenseHint() {
        return expenseHint;
    }

    public void setExpenseHint(String expenseHint) {
        this.expenseHint = expenseHint;
    }
}
