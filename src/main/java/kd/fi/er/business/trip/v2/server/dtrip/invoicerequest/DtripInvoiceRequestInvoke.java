package kd.fi.er.business.trip.v2.server.dtrip.invoicerequest;

import kd.fi.er.business.trip.v2.server.dtrip.DtripPushCommonInvoke;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 各行程开票申请接口
 */
@SdkDeprecated
public class DtripInvoiceRequestInvoke extends DtripPushCommonInvoke {

}
