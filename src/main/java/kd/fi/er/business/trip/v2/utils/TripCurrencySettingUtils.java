/*
 * Maps a provider's currency code to a platform currency record using the cached
 * er_trip_currency_setting records for that provider. Each setting has entry rows pairing a
 * currencysign with a mappingcurrency. getCurrencyId reduces the matched record to its primary
 * key.
 */
package kd.fi.er.business.trip.v2.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

public class TripCurrencySettingUtils {

    private static final String CURRENCY_SIGN = "currencysign";
    private static final String MAPPING_CURRENCY = "mappingcurrency";
    private static final String SERVER = "server";
    private static final String ENTRYENTITY = "entryentity";
    private static final String FIELD = "entryentity.currencysign,entryentity.mappingcurrency";

    /**
     * The record from getCurrency, which may be null, is passed to ErCommonUtils.getPk.
     */
    public static Long getCurrencyId(String currencySign, String serverNumber) {

        return ErCommonUtils.getPk(getCurrency(currencySign, serverNumber));

    }

    public static DynamicObject getCurrency(String currencySign, String serverNumber) {

        // FIELD loads only the two entry columns, which are all the matching below needs.
        Map<Object, DynamicObject> settingMap = BusinessDataServiceHelper.loadFromCache("er_trip_currency_setting",
                FIELD, new QFilter[]{new QFilter(SERVER, "=", serverNumber)});

        DynamicObject currency = null;

        for (Map.Entry<Object, DynamicObject> entry : settingMap.entrySet()) {
            DynamicObject setting = entry.getValue();
            DynamicObjectCollection entryentity = setting.getDynamicObjectCollection(ENTRYENTITY);

            // The sign comparison is case-sensitive. A row with a null currencysign would throw
            // here.
            boolean isPresent = entryentity.stream().anyMatch(obj ->
                    obj.getString(CURRENCY_SIGN).equals(currencySign));

            if (isPresent) {
                DynamicObject dynamicObject = entryentity.stream().filter(obj ->
                        obj.getString(CURRENCY_SIGN).equals(currencySign)).findFirst().get();
                currency = dynamicObject.getDynamicObject(MAPPING_CURRENCY);
                break;
            }
        }
        // Null when no row of any setting for this server matches. Otherwise it is the
        // mappingcurrency of the first matching row in the first setting that has one.
        return currency;
    }
}
