/*
 * Which earlier bills (loans, prepayments) a public payment bill may draw on.
 */
package kd.fi.er.business.pub;

import kd.bos.orm.query.QFilter;

/**
 * Which earlier bills (loans, prepayments) a public payment bill may draw on.
 */
public class PublicUpBillUtil {

    private PublicUpBillUtil() {
    }

    /**
     * Bills of the same company, matched on the given company field: the cost company when given,
     * else the bill's company; null (no condition) when neither is known.
     */
    public static QFilter getPublicUpBillQfilter(Long userId, Long companyId, Long costCompanyId, String companyField) {
        Long company = costCompanyId != null && costCompanyId != 0L ? costCompanyId : companyId;
        if (company == null || company == 0L) {
            return null;
        }
        return new QFilter(companyField, "=", company);
    }
}
