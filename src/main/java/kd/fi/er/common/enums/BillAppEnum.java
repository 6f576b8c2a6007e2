/*
 * The app a bill opens in: the trip bills (trip requests, trip reimbursements, trip records) in
 * the trip app "tra", every other expense bill in the expense app "exp".
 */
package kd.fi.er.common.enums;

import kd.fi.er.business.utils.ErEntityTypeUtils;

public enum BillAppEnum {
    TRIP("tra"), EXPENSE("exp");

    private final String appKey;

    BillAppEnum(String appKey) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }

    public static String getAppKeyByEntityId(String entityId) {
        boolean trip = ErEntityTypeUtils.isTripReimburseBill(entityId) || ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)
                || ErEntityTypeUtils.isTripReqBill(entityId) || ErEntityTypeUtils.isTripReqBillInter(entityId)
                || ErEntityTypeUtils.isTripRecordBill(entityId);
        return (trip ? TRIP : EXPENSE).getAppKey();
    }
}
