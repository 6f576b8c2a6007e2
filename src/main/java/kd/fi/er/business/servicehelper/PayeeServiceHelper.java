/*
 * A person's default payee account and payment method.
 */
package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 收款信息：个人默认收款账户与默认付款方式
 */
public class PayeeServiceHelper {

    /**
     * Payee account entity, filtered by the payer user.
     */
    private static final String PAYEE = "er_payeer";
    /**
     * Payment method entity, read through the cache.
     */
    private static final String PAY_MODE = "er_paymode";

    /**
     * 用户的收款账户，优先取默认账户，没有默认账户时取第一条，没有账户返回 null
     */
    public static DynamicObject getDefaultAccount(Long userId) {
        // Null or 0 means no user, so null is returned without loading.
        if (userId == null || userId == 0L) {
            return null;
        }
        // Loads full objects with only the listed fields; the field name "CURRENCY" is used
        // exactly as written.
        DynamicObject[] accounts = BusinessDataServiceHelper.load(PAYEE,
                "id,payer,payeraccount,payeraccount01,payeraccount02,payerbank,outpayer,CURRENCY,isdefault",
                new QFilter[]{new QFilter("payer.id", "=", userId)});
        for (DynamicObject account : accounts) {
            // The first account marked default wins, even if several are marked.
            if (account.getBoolean("isdefault")) {
                return account;
            }
        }
        // Without a default account the first loaded one is used; load order is not set here. No
        // accounts gives null.
        return accounts.length > 0 ? accounts[0] : null;
    }

    /**
     * 默认付款方式，没有时返回 null
     */
    public static DynamicObject getDefaultPayMode() {
        // Only an enabled payment method marked as default matches.
        QFilter filter = new QFilter("isdefault", "=", Boolean.TRUE);
        filter.and(new QFilter("enable", "=", "1"));
        return BusinessDataServiceHelper.loadSingleFromCache(PAY_MODE, new QFilter[]{filter});
    }

    /**
     * Private constructor: the class only offers static methods.
     */
    private PayeeServiceHelper() {
    }
}
