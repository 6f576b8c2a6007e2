/*
 * Produces a fixed control amount: the largest standardamount among the matched standards, not
 * scaled by days or travelers, and zero when there are none. Only a change to accstands is listed
 * as a recalculation trigger.
 */
package kd.fi.er.business.tripstd.v2.imp.formula.controlamt;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.tripstd.v2.ITripControlAmtFormula;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

/**
 * 固定值模式
 * 最高人员标准
 */
public class FixedAmtFormula implements ITripControlAmtFormula {
    private Set<String> fields = Sets.newHashSetWithExpectedSize(3);

    public FixedAmtFormula() {
        fields.add("accstands");
    }

    @Override
    public Set<String> getListenerFields() {
        return this.fields;
    }

    @Override
    public BigDecimal calcControlAmt(DetailEntryDynamicObjectWrapper entry,Collection<DynamicObject> tripStandInfos) {
        BigDecimal controlAmt = BigDecimal.ZERO;

        if (tripStandInfos != null && tripStandInfos.size() > 0) {
            // When several standards share the highest amount, the result is the same, because
            // only the amount is returned.
            Optional<DynamicObject> optional = tripStandInfos.stream().max(Comparator.comparing(v -> v.getBigDecimal("standardamount")));
            if (optional.isPresent()){
                controlAmt = optional.get().getBigDecimal("standardamount");
            }
        }

        return controlAmt;
    }
}
