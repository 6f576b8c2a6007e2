/*
 * Rules of reimbursement quota control: which company's quota a bill draws on, whose parameters
 * apply to it, and whether a bill kind is in the controlled bill list of a company.
 *
 * The quota company is set by the setting "reimctl.companyfield": "company" (the default) takes
 * the bill's company, "costcompany" the company that bears the cost. Quota records keep that
 * company in the column of the same name.
 */
package kd.fi.er.business.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.common.EntityTypeEnum;

import org.apache.commons.lang3.StringUtils;

public class ReimburseControlUtils {

    /** Codes of the bill kinds in a company's controlled bill list. */
    private static final String DAILY_REIMBURSE = "1";
    private static final String TRIP_REIMBURSE = "2";
    private static final String PUBLIC_REIMBURSE = "3";

    private ReimburseControlUtils() {
    }

    /** The company column of the personal quota records. */
    public static String getPersonReimCtlCompanyField() {
        String field = ErStdConfig.get("reimctl.companyfield");
        return "costcompany".equals(StringUtils.trim(field)) ? "costcompany" : "company";
    }

    /** The company whose quotas the bill draws on; null when the bill has none. */
    public static DynamicObject getReimburseControlCompany(DynamicObject bill) {
        String field = getPersonReimCtlCompanyField();
        if (bill.containsProperty(field) && bill.getDynamicObject(field) != null) {
            return bill.getDynamicObject(field);
        }
        return getParameterSettingCompany(bill);
    }

    /** The company whose parameters apply to the bill. */
    public static DynamicObject getParameterSettingCompany(DynamicObject bill) {
        return bill.getDynamicObject("company");
    }

    /**
     * Whether the bill is in the controlled list, named by its entity id (or that of its kind) or
     * by the code of its kind ("1" daily, "2" trip, "3" public reimbursements).
     */
    public static boolean enableQuota(String billEntityType, List<String> ctlBillList) {
        if (ctlBillList == null || ctlBillList.isEmpty()) {
            return false;
        }
        EntityTypeEnum kind = ErEntityTypeUtils.getEntityType(billEntityType);
        if (ctlBillList.contains(billEntityType) || kind != null && ctlBillList.contains(kind.getEntityIds()[0])) {
            return true;
        }
        return ctlBillList.contains(DAILY_REIMBURSE) && ErEntityTypeUtils.isDailyReimburseBill(billEntityType)
                || ctlBillList.contains(TRIP_REIMBURSE) && (ErEntityTypeUtils.isTripReimburseBill(billEntityType)
                        || ErEntityTypeUtils.isCardGridTripReimburseBill(billEntityType))
                || ctlBillList.contains(PUBLIC_REIMBURSE) && ErEntityTypeUtils.isPublicReimburseBill(billEntityType);
    }
}
