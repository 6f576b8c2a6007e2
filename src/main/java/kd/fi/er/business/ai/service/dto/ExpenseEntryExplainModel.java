/*
 * Describes one invoice detail line: its sequence number, amount and invoice number. All three are
 * boxed or reference types, so each may be null. The amount is a BigDecimal to keep exact decimal
 * values.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 发票明细
 */
public class ExpenseEntryExplainModel implements Serializable {

    /** 序号 */
    private Integer seq;

    /** 金额 */
    private BigDecimal expenseAmount;

    /** 发票号 */
    private String invoiceNoEntry;

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public BigDecimal getExpenseAmount() {
        return expenseAmount;
    }

    public void setExpenseAmount(BigDecimal expenseAmount) {
        this.expenseAmount = expenseAmount;
    }

    public String getInvoiceNoEntry() {
        return invoiceNoEntry;
    }

    public void setInvoiceNoEntry(String invoiceNoEntry) {
        this.invoiceNoEntry = invoiceNoEntry;
    }
}
