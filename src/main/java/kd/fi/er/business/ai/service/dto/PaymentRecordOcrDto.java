/*
 * A payment record (for example a mobile payment screenshot) read by OCR: on top of the base
 * attachment fields it holds the product description, order number, payment method, payment
 * date, merchant and the transaction amount.
 */
package kd.fi.er.business.ai.service.dto;

import java.math.BigDecimal;
import java.util.Date;

public class PaymentRecordOcrDto extends BaseAttachmentOcrDto {

    private String productDescription;
    private String orderNo;
    private String paymentMethod;
    private Date paymentDate;
    private String merchantName;
    private BigDecimal transactionAmount;

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public Date getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(Date paymentDate) {
        this.paymentDate = paymentDate;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public BigDecimal getTransactionAmount() {
        return transactionAmount;
    }

    public void setTransactionAmount(BigDecimal transactionAmount) {
        this.transactionAmount = transactionAmount;
    }
}
