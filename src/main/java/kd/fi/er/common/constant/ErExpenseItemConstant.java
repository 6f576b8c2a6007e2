/*
 * Values of the expense item's fields (er_expenseitemedit).
 */
package kd.fi.er.common.constant;

public class ErExpenseItemConstant {

    private ErExpenseItemConstant() {
    }

    /** How the reimbursement quota of an item is counted (reimburseamountctlmethod). */
    public enum ReimburseAmountCtlMethod {
        /** Year to date: the months of the year so far add up. */
        Accumulative("A"),
        Monthly("B"),
        Yearly("C"),
        Quarterly("E");

        private final String value;

        ReimburseAmountCtlMethod(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /** The method of a field value, or null. */
        public static ReimburseAmountCtlMethod of(String value) {
            for (ReimburseAmountCtlMethod method : values()) {
                if (method.value.equals(value)) {
                    return method;
                }
            }
            return null;
        }
    }
}
