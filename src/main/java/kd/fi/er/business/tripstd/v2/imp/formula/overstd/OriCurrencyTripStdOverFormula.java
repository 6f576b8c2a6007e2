/*
 * Decides whether a detail entry exceeds its trip standard. It reads orientryappamount and
 * controlamt and compares them through TripOverStdFormula.overAmount. Unlike the sibling formulas
 * that pass true, this one passes false as the third argument. Both keys double as listener
 * fields, so editing either one can re-trigger the check.
 */
package kd.fi.er.business.tripstd.v2.imp.formula.overstd;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Set;

import kd.fi.er.business.tripstd.v2.TripOverStdFormula;
import kd.sdk.fi.er.extpoint.tripstd.v2.ITripOverStdFormula;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

public class OriCurrencyTripStdOverFormula implements ITripOverStdFormula {

    /**
     * getListenerFields returns this set itself, so callers share one mutable instance.
     */
    private Set<String> fields = Sets.newHashSetWithExpectedSize(3);

    public OriCurrencyTripStdOverFormula() {
        fields.add("orientryappamount");
        fields.add("controlamt");
    }

    @Override
    public Set<String> getListenerFields() {
        return this.fields;
    }

    @Override
    public boolean overTripStd(DetailEntryDynamicObjectWrapper entry) {
        BigDecimal oriAppAmount = (BigDecimal) entry.getValueSafe(amountKey());
        BigDecimal oricontrolamt = (BigDecimal) entry.getValueSafe(controlAmtKey());
        return TripOverStdFormula.overAmount(oriAppAmount, oricontrolamt, false);
    }

    @Override
    public String amountKey() {
        return "orientryappamount";
    }

    @Override
    public String controlAmtKey() {
        return "controlamt";
    }

}
