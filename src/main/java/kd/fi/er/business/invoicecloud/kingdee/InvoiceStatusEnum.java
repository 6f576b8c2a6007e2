/*
 * The reimbursement state of an invoice in the invoice cloud, sent as its number when a bill
 * updates the state of its invoices.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

public enum InvoiceStatusEnum {

    /** 未报销: free again, for example after the bill was deleted or its invoices released. */
    UNREIMBURSED(0),
    /** 报销中: bound to a bill in progress. */
    REIMBURSING(1),
    /** 已报销: the bill is through. */
    REIMBURSED(2);

    private final int value;

    InvoiceStatusEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The state with the number; an unknown number is an error. */
    public static InvoiceStatusEnum of(int value) {
        for (InvoiceStatusEnum status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        throw new InvoiceCloudException(String.format(ResManager.loadKDString("未知的发票状态：%s。", "InvoiceStatusEnum_0", "fi-er-business"), value));
    }
}
