/*
 * Decides whether a detail entry exceeds its trip standard. It reads entryappamountstd and
 * controlamt and compares them through TripOverStdFormula.overAmount with true as the third
 * argument. It reads the same control key as the formula that works on orientryappamount. Both
 * keys are listener fields, so a change to either can re-run the check.
 */
package kd.fi.er.business.tripstd.v2.imp.formula.overstd;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Set;

import kd.fi.er.business.tripstd.v2.TripOverStdFormula;
import kd.sdk.fi.er.extpoint.tripstd.v2.ITripOverStdFormula;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

public class StandCurrencyTripStdOverFormula implements ITripOverStdFormula {

    /**
     * getListenerFields returns this set itself, so callers share one mutable instance.
     */
    private Set<String> fields = Sets.newHashSetWithExpectedSize(3);

    public StandCurrencyTripStdOverFormula() {
        fields.add("entryappamountstd");
        fields.add("controlamt");
    }

    @Override
    public Set<String> getListenerFields() {
        return fields;
    }

    @Override
    public boolean overTripStd(DetailEntryDynamicObjectWrapper entry) {
        BigDecimal entryappamountstd = (BigDecimal) entry.getValueSafe(amountKey());
        BigDecimal controlamt = (BigDecimal) entry.getValueSafe(controlAmtKey());
        return TripOverStdFormula.overAmount(entryappamountstd, controlamt, true);
    }

    @Override
    public String amountKey() {
        return "entryappamountstd";
    }

    @Override
    public String controlAmtKey() {
        return "controlamt";
    }


}
