/*
 * Extension point FI_ER_TRIPSTD_V2_OVERSTD_FORMULA.
 */
package kd.sdk.fi.er.extpoint.tripstd.v2;

import java.util.Set;

import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

/**
 * Extension point FI_ER_TRIPSTD_V2_OVERSTD_FORMULA: decides whether a trip detail row exceeds its
 * trip standard.
 */
public interface ITripOverStdFormula {

    /**
     * Fields whose change makes the check run again.
     */
    Set<String> getListenerFields();

    boolean overTripStd(DetailEntryDynamicObjectWrapper entry);

    /**
     * Key of the amount compared with the standard.
     */
    String amountKey();

    /**
     * Key of the standard (control) amount.
     */
    String controlAmtKey();
}
