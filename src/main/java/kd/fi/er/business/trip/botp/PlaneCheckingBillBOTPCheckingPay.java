/*
 * Pushes plane ticket checking bills (er_planecheckingbill) to a travel payment request: business type 2, the
 * expense rows' user is the traveller of the bill (sourcetravelerid), else the booker.
 */
package kd.fi.er.business.trip.botp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;

public class PlaneCheckingBillBOTPCheckingPay extends CheckingBillBOTPCheckingPay {

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        e.addSrcField("sourcetravelerid");
    }

    @Override
    protected Long getPassengerUser(Map<String, DynamicProperty> propMap, DynamicObject srcRow) {
        return getUserOfField(propMap, srcRow, "sourcetravelerid");
    }

    @Override
    protected Integer perationtype(Map<String, DynamicProperty> propMap, DynamicObject sourceBill) {
        return 2;
    }
}
