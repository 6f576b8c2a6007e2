/*
 * One bank account of a payer: number, holder name, bank and whether it is the default one.
 */
package kd.fi.er.business.daily.reimburse.topublic;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One bank account of a payer: number, holder name, bank and whether it is the default one.
 */
public class AccountInfo {

    private final String account;
    private final String accountName;
    private final DynamicObject beBank;
    private final boolean isDefault;

    public AccountInfo(String account, String accountName, DynamicObject beBank, boolean isDefault) {
        this.account = account;
        this.accountName = accountName;
        this.beBank = beBank;
        this.isDefault = isDefault;
    }

    public String getAccount() {
        return account;
    }

    public String getAccountName() {
        return accountName;
    }

    public DynamicObject getBeBank() {
        return beBank;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
