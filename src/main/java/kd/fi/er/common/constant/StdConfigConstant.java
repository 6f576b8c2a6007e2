/*
 * Values of the er_stdconfig settings that the code compares.
 */
package kd.fi.er.common.constant;

public class StdConfigConstant {

    /** invoicecloud.expensedate.value: the expense date comes from the bill head. */
    public static final String EXPENSE_DATE_VALUE_HEAD = "head";
    /** invoicecloud.expensedate.value: the expense date comes from the invoice. */
    public static final String EXPENSE_DATE_VALUE_INVOICE = "invoice";

    private StdConfigConstant() {
    }
}
