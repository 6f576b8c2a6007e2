/*
 * A currency as amounts are shown in it: its symbol and its amount precision, read from the
 * currency record (bd_currency).
 */
package kd.fi.er.business.daily.service.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CurrencyBO {

    private final String sign;
    private final int amtPrecision;

    public CurrencyBO(Long id) {
        DynamicObject currency = id == null ? null
                : BusinessDataServiceHelper.loadSingleFromCache(id, "bd_currency", "sign,amtprecision");
        this.sign = currency == null ? "" : currency.getString("sign");
        this.amtPrecision = currency == null ? 2 : currency.getInt("amtprecision");
    }

    public String getSign() {
        return sign;
    }

    public int getAmtPrecision() {
        return amtPrecision;
    }
}
