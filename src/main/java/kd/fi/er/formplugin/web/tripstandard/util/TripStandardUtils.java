/*
 * Helpers of the trip standard pages.
 */
package kd.fi.er.formplugin.web.tripstandard.util;

import kd.bos.context.RequestContext;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

/**
 * Helpers of the trip standard pages.
 */
public class TripStandardUtils {

    private TripStandardUtils() {
    }

    /** The company of the current user's department, or null when the user has none. */
    public static Long getCurrentUserCompanyId() {
        return CommonServiceHelper.getCompanyIdByUserId(RequestContext.get().getCurrUserId());
    }
}
