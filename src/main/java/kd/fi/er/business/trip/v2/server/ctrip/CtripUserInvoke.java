/*
 * Inherits all push behaviour from PushInvoke unchanged and adds no members.
 */
package kd.fi.er.business.trip.v2.server.ctrip;

import kd.fi.er.business.trip.v2.function.PushInvoke;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CtripUserInvoke extends PushInvoke {

}
