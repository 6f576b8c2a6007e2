/*
 * Shared contract of the expense-entry and trip quota strategies: the company's bill list and
 * currency parameter, the bill-type scope check, and quota currency filling.
 */
package kd.fi.er.business.reimamountctl.strategy;

import java.util.List;

import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;

public interface BaseQuotaValidateStrategy {

    void fillQuotaCurrency(QuotaAmountBO quotaAmountBO, Long currencyId);

    boolean isInCtrlScope(String billEntityType, List<String> ctlBillList);

    List<String> getCtlBillList(Long companyId);

    String getCtrlCurrencyParam(Long companyId);
}
