/*
 * Values of the trip reimbursement bill's fields.
 */
package kd.fi.er.common.constant;

public class ErTripReimburseBillConstant {

    /** settlementtype of a trip expense row. */
    public enum SettlementType {
        MonthlySettlement("2");

        private final String value;

        SettlementType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private ErTripReimburseBillConstant() {
    }
}
