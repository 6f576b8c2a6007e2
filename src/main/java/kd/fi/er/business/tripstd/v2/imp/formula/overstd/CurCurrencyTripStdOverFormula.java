/*
 * Decides whether a detail entry exceeds its trip standard. It reads the entry amount
 * entryappamount and the control amount curcontrolamt, then hands both to
 * TripOverStdFormula.overAmount with true as the third argument. The same two keys are the
 * listener fields, so a change to either one can re-run the check.
 */
package kd.fi.er.business.tripstd.v2.imp.formula.overstd;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Set;

import kd.fi.er.business.tripstd.v2.TripOverStdFormula;
import kd.sdk.fi.er.extpoint.tripstd.v2.ITripOverStdFormula;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

public class CurCurrencyTripStdOverFormula implements ITripOverStdFormula {
    /**
     * getListenerFields returns this set as is, so callers share one mutable instance.
     */
    private Set<String> fields = Sets.newHashSetWithExpectedSize(3);

    public CurCurrencyTripStdOverFormula() {
        fields.add("entryappamount");
        fields.add("curcontrolamt");
    }

    @Override
    public Set<String> getListenerFields() {
        return fields;
    }

    @Override
    public boolean overTripStd(DetailEntryDynamicObjectWrapper entry) {
        BigDecimal curAppamount = (BigDecimal) entry.getValueSafe(amountKey());
        BigDecimal controlamt = (BigDecimal) entry.getValueSafe(controlAmtKey());
        return TripOverStdFormula.overAmount(curAppamount, controlamt, true);
    }

    @Override
    public String amountKey() {
        return "entryappamount";
    }

    @Override
    public String controlAmtKey() {
        return "curcontrolamt";
    }
}
