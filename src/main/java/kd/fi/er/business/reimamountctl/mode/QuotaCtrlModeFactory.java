/*
 * Picks the quota control of a check by its control mode: "2" department quotas, otherwise person
 * quotas.
 */
package kd.fi.er.business.reimamountctl.mode;

import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;

public class QuotaCtrlModeFactory {

    private static final QuotaCtrlMode PERSON = new QuotaCtrlMode(false);
    private static final QuotaCtrlMode DEPT = new QuotaCtrlMode(true);

    private QuotaCtrlModeFactory() {
    }

    public static QuotaCtrlMode getQuotaCtrlMode(QuotaAmountBO quotaAmountBO) {
        return "2".equals(quotaAmountBO.getCtrlMode()) ? DEPT : PERSON;
    }
}
