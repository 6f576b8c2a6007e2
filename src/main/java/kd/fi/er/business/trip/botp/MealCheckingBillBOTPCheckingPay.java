/*
 * Pushes meal checking bills (er_mealcheckingbill) to a travel payment request: business type 5, the
 * expense rows' user is the booker.
 */
package kd.fi.er.business.trip.botp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MealCheckingBillBOTPCheckingPay extends CheckingBillBOTPCheckingPay {

    @Override
    protected Integer perationtype(Map<String, DynamicProperty> propMap, DynamicObject sourceBill) {
        return 5;
    }
}
