/*
 * The bill kinds of the expense app with the form ids of each kind: the bill's entity id first,
 * then its mobile and other forms.
 */
package kd.fi.er.common;

/**
 * Each constant names a bill kind of the expense app and keeps its form ids, with the bill's
 * entity id first and then its mobile, grid or approval forms, so
 * ReimburseControlUtils.enableQuota can take getEntityIds()[0] as the kind's entity id.
 * getEntityIds hands out a clone, so changing the returned array leaves the constant's ids as they
 * were. contains compares the given id exactly with each of the kind's ids and returns false when
 * none matches, null included, since equals is called on the stored id. For example,
 * TRIP_REIMBURSE contains "er_tripreim_grid_mb" but not "er_tripreimburse_cardgrid", which belongs
 * to CARDGRID_TRIP_REIMBURSE.
 */
public enum EntityTypeEnum {
    DAILY_REIMBURSE("er_dailyreimbursebill", "er_dailyreimbursebill_mob"),
    PUBLIC_REIMBURSE("er_publicreimbursebill", "er_publicreimbursebill_mob"),
    TRIP_REIMBURSE("er_tripreimbursebill", "er_tripreimbursebill_mob", "er_tripreimbill_grid", "er_tripreim_grid_mb"),
    CARDGRID_TRIP_REIMBURSE("er_tripreimburse_cardgrid", "er_tripreimburse_cardgrid_mob", "er_tripreimburse_approval"),
    TRIP_REQ("er_tripreqbill", "er_tripreqbill_mob"),
    TRIP_REQ_INTER("er_tripreqbill_inter", "er_tripreqbill_inter_mob", "er_tripreq_inter_approval"),
    DAILY_APPLY("er_dailyapplybill", "er_dailyapplybill_mob"),
    DAILY_LOAN("er_dailyloanbill", "er_dailyloanbill_mob"),
    APPLY_PAY("er_applypaybill", "er_applypaybill_mob"),
    PREPAY("er_prepaybill", "er_prepaybill_mob"),
    REPAYMENT("er_repaymentbill", "er_repaymentbill_mob"),
    CONTRACT("er_contractbill", "er_contractbill_mob"),
    CHECKINGPAY("er_checkingpaybill", "er_checkingpaybill_mob"),
    DAILY_VEHICLE("er_dailyvehiclebill", "er_dailyvehiclebill_mob"),
    MEAL_APPLICATION("er_mealapplication_bill", "er_mealapplication_bill_mob"),
    REIMCTL_APPLY("er_reimctlapplybill", "er_reimctlapplybill_mob"),
    ACCOUNT_CHANGE("er_accountchangebill", "er_accountchangebill_mob"),
    STAKEHOLDER_CHANGE("er_stakeholderchangebill", "er_stakeholderchangebill_mob"),
    EXPENSE_RECORD("er_expense_recordbill", "er_expense_recordbill_mob"),
    TRIP_RECORD("er_trip_recordbill", "er_trip_recordbill_mob"),
    WITHHOLDING("er_withholdingbill", "er_withholdingbill_mob");

    private final String[] entityIds;

    EntityTypeEnum(String... entityIds) {
        this.entityIds = entityIds;
    }

    public String[] getEntityIds() {
        return entityIds.clone();
    }

    public boolean contains(String entityId) {
        for (String id : entityIds) {
            if (id.equals(entityId)) {
                return true;
            }
        }
        return false;
    }
}
