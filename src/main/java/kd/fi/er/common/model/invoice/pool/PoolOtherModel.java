/*
 * Other details of a billing pool record.
 */
package kd.fi.er.common.model.invoice.pool;

/**
 * 票据池单据其他信息
 */
public class PoolOtherModel {

    /**
     * Each field starts null until its setter runs, and no setter checks or trims the text it is
     * given.
     */
    private String remark_invoice;
    private String ie_validaTest;
    private String validateMessage;
    /**
     * This is a primitive, so a new model reads false here and cannot tell "not set" apart from
     * "no".
     */
    private boolean invoiceIsChange;
    private String nodeductionreason;
    private String reasonForTransferOut;
    /**
     * This is held as text, so no parsing or numeric range applies, and leading zeros or letters
     * pass through unchanged.
     */
    private String sequenceNum;
    private String sequenceNumInfo;

    /**
     * The getters and setters pass the stored reference straight through with no defaulting, so
     * callers must handle null themselves.
     */
    public String getRemark_invoice() {
        return remark_invoice;
    }

    public void setRemark_invoice(String remark_invoice) {
        this.remark_invoice = remark_invoice;
    }

    /**
     * The getter keeps the field's odd spelling, so JavaBeans-style introspection names the
     * property ie_validaTest.
     */
    public String getIe_validaTest() {
        return ie_validaTest;
    }

    public void setIe_validaTest(String ie_validaTest) {
        this.ie_validaTest = ie_validaTest;
    }

    public String getValidateMessage() {
        return validateMessage;
    }

    public void setValidateMessage(String validateMessage) {
        this.validateMessage = validateMessage;
    }

    /**
     * The is-prefix on a primitive boolean lets JavaBeans-style tools see a property named
     * invoiceIsChange.
     */
    public boolean isInvoiceIsChange() {
        return invoiceIsChange;
    }

    public void setInvoiceIsChange(boolean invoiceIsChange) {
        this.invoiceIsChange = invoiceIsChange;
    }

    public String getNodeductionreason() {
        return nodeductionreason;
    }

    public void setNodeductionreason(String nodeductionreason) {
        this.nodeductionreason = nodeductionreason;
    }

    public String getReasonForTransferOut() {
        return reasonForTransferOut;
    }

    public void setReasonForTransferOut(String reasonForTransferOut) {
        this.reasonForTransferOut = reasonForTransferOut;
    }

    public String getSequenceNum() {
        return sequenceNum;
    }

    public void setSequenceNum(String sequenceNum) {
        this.sequenceNum = sequenceNum;
    }

    public String getSequenceNumInfo() {
        return sequenceNumInfo;
    }

    public void setSequenceNumInfo(String sequenceNumInfo) {
        this.sequenceNumInfo = sequenceNumInfo;
    }
}
