/*
 * The base (local) currency of a company: the "basecurrency" of its bos_org record, taken from
 * the org itself or, when it has none, from its company.
 */
package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

public class BaseCurrencyServiceHelper {

    /** The base currency id of the org, or null when none is set. */
    public static Long getBaseCurrencyId(Long orgId) {
        if (orgId == null || orgId == 0L) {
            return null;
        }
        Long currencyId = ownBaseCurrency(orgId);
        if (currencyId == null) {
            Long companyId = ErCommonUtils.getPk(OrgUnitServiceHelper.getCompanyfromOrg(orgId).get("id"));
            if (companyId != null && !companyId.equals(orgId)) {
                currencyId = ownBaseCurrency(companyId);
            }
        }
        return currencyId;
    }

    /** The base currency of the cost company when it has one, else that of the company. */
    public static Long getBaseCurrencyId(Long companyId, Long costCompanyId) {
        Long currencyId = getBaseCurrencyId(costCompanyId);
        return currencyId != null ? currencyId : getBaseCurrencyId(companyId);
    }

    private static Long ownBaseCurrency(Long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        Long currencyId = org == null ? null : ErCommonUtils.getPk(org.get("basecurrency"));
        return currencyId == null || currencyId == 0L ? null : currencyId;
    }
}
