/*
 * Pushes train ticket checking bills (er_traincheckingbill) to a travel payment request: business type 4, the
 * expense rows' user is the passenger of the bill (passeger), else the booker.
 */
package kd.fi.er.business.trip.botp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;

public class TrainCheckingBillBOTPCheckingPay extends CheckingBillBOTPCheckingPay {

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        e.addSrcField("passeger");
    }

    @Override
    protected Long getPassengerUser(Map<String, DynamicProperty> propMap, DynamicObject srcRow) {
        return getUserOfField(propMap, srcRow, "passeger");
    }

    @Override
    protected Integer perationtype(Map<String, DynamicProperty> propMap, DynamicObject sourceBill) {
        return 4;
    }
}
