/*
 * Pushes lodging checking bills (er_hotelcheckingbill) to a travel payment request: business type 1; like plane
 * tickets, the expense rows' user is the guest of the bill (sourcetravelerid), else the booker.
 */
package kd.fi.er.business.trip.botp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class HotelCheckingBillBOTPCheckingPay extends PlaneCheckingBillBOTPCheckingPay {

    @Override
    protected Integer perationtype(Map<String, DynamicProperty> propMap, DynamicObject sourceBill) {
        return 1;
    }
}
