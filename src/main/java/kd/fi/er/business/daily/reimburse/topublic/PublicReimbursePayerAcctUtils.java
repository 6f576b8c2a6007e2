/*
 * Bank accounts of the payers of public reimbursements, kept as payer accounts (er_payeer).
 */
package kd.fi.er.business.daily.reimburse.topublic;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Bank accounts of the payers of public reimbursements, kept as payer accounts (er_payeer).
 */
public class PublicReimbursePayerAcctUtils {

    private PublicReimbursePayerAcctUtils() {
    }

    /** The accounts of the payer (a record of the payer type), default ones flagged. */
    public static List<AccountInfo> getAccountInfoByPayerId(String payerType, Long payerId) {
        List<AccountInfo> accounts = new ArrayList<>();
        if (payerId == null || payerId == 0L) {
            return accounts;
        }
        for (DynamicObject row : BusinessDataServiceHelper.load("er_payeer", "id,payer,payeraccount,payerbank,outpayer,isdefault",
                new QFilter[]{new QFilter("payer.id", "=", payerId)})) {
            accounts.add(new AccountInfo(row.getString("payeraccount"), row.getString("outpayer"),
                    row.getDynamicObject("payerbank"), row.getBoolean("isdefault")));
        }
        return accounts;
    }
}
