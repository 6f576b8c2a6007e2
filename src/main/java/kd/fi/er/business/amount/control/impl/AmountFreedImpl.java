/*
 * Reads the released share from the release records (er_amountfreed: company, expenseitem,
 * freedratio as a fraction). A record of the company wins over one without a company; with no
 * record the month is not held back (1). The share is kept between 0 and 1.
 */
package kd.fi.er.business.amount.control.impl;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.amount.control.AmountFreedService;

public class AmountFreedImpl implements AmountFreedService {

    private static final String ENTITY = "er_amountfreed";

    @Override
    public BigDecimal getHaveFreededAmount(Long companyId, Long expenseItemId) {
        BigDecimal ratio = null;
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "company,freedratio",
                new QFilter[] {new QFilter("expenseitem", "=", expenseItemId)})) {
            Object company = row.get("company");
            if (company == null || "0".equals(company.toString())) {
                ratio = ratio == null ? row.getBigDecimal("freedratio") : ratio;
            } else if (company.toString().equals(String.valueOf(companyId))) {
                ratio = row.getBigDecimal("freedratio");
                break;
            }
        }
        if (ratio == null) {
            return BigDecimal.ONE;
        }
        return ratio.max(BigDecimal.ZERO).min(BigDecimal.ONE);
    }
}
