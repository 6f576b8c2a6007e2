/*
 * The result of turning invoices into billing pool records.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * 发票生成票据池的结果
 */
public class InvoiceToPoolResultDTO implements Serializable {

    /**
     * The outer class declares no instance fields of its own; its fixed serialVersionUID still
     * governs its serialized form.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 一张发票生成票据池单据的结果
     */
    public static class PoolInfoDTO implements Serializable {

        /**
         * The nested class is serialized on its own terms, so it needs its own fixed
         * serialVersionUID.
         */
        private static final long serialVersionUID = 1L;

        private String serialNo;
        /**
         * poolId is a Long wrapper and may be null, for example when no pool record was set for
         * the invoice.
         */
        private Long poolId;
        private String billNo;
        /**
         * A Boolean wrapper with three states; when it was never set, unboxing it as in if
         * (getSuccess()) throws NullPointerException, so test it with Boolean.TRUE.equals.
         */
        private Boolean success;
        /**
         * The message is stored as given, and nothing requires it to be set when success is false.
         */
        private String errorMsg;

        public String getSerialNo() {
            return serialNo;
        }

        public void setSerialNo(String serialNo) {
            this.serialNo = serialNo;
        }

        public Long getPoolId() {
            return poolId;
        }

        public void setPoolId(Long poolId) {
            this.poolId = poolId;
        }

        public String getBillNo() {
            return billNo;
        }

        public void setBillNo(String billNo) {
            this.billNo = billNo;
        }

        public Boolean getSuccess() {
            return success;
        }

        public void setSuccess(Boolean success) {
            this.success = success;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }
    }
}
