/*
 * Computes a mileage-based control amount for an expense detail entry from the matched trip
 * standards. Only the matched standard with the highest standardamount is used. With ladder
 * pricing on, the distance is split by that standard's endmileage rows and each part is priced at
 * its row's step rate. Otherwise the amount is distance times the flat standardamount. The
 * listener fields name the entry values whose change should trigger a recalculation.
 */
package kd.fi.er.business.tripstd.v2.imp.formula.controlamt;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.tripstd.v2.ITripControlAmtFormula;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

/**
 * @Description 根据里程算管控标准
 */
public class MilesControlAmtFormula implements ITripControlAmtFormula {

    /**
     * getListenerFields hands out this same set rather than a copy, so callers share it.
     */
    private Set<String> fields = Sets.newHashSetWithExpectedSize(3);

    public MilesControlAmtFormula() {
        fields.add("accstandjson");
        fields.add("distance");
    }

    @Override
    public Set<String> getListenerFields() {
        return fields;
    }

    /**
     * 里程总额=里程数*标准
     *
     * @param entry          单据明细
     * @param tripStandInfos 匹配的标准
     * @return
     */
    @Override
    public BigDecimal calcControlAmt(DetailEntryDynamicObjectWrapper entry, Collection<DynamicObject> tripStandInfos) {
        BigDecimal controlAmt = BigDecimal.ZERO;
        // An empty collection leaves the optional empty, so the method returns zero.
        Optional<DynamicObject> optional = tripStandInfos.stream().max(Comparator.comparing(v -> v.getBigDecimal("standardamount")));
        if (optional.isPresent()) {
            BigDecimal distance = (BigDecimal) entry.getValueSafe("distance");
            DynamicObject tripStandInfo = optional.get();
            boolean laddersubsidy = tripStandInfo.getBoolean("isladdersubsidy");
            if (laddersubsidy && distance != null) {
                DynamicObjectCollection entries = tripStandInfo.getDynamicObjectCollection("entryentity");
                if (!entries.isEmpty()) {
                    Iterator<DynamicObject> iterator = entries.iterator();
                    // The bound list and the iterator below both walk the ladder rows in
                    // collection order, so they line up row by row.
                    List<BigDecimal> endmileage = entries.stream().map(v -> v.getBigDecimal("endmileage")).collect(Collectors.toList());
                    List<BigDecimal> ranges = DaysControlAmtFormula.calculateDaysPerRange(distance, endmileage.toArray(new BigDecimal[endmileage.size()]));
                    for (int i = 0; i < ranges.size(); i++) {
                        // The i-th range is priced with the i-th row's step rate. A range with no
                        // matching row adds zero.
                        BigDecimal stepstandardamount = iterator.hasNext() ? iterator.next().getBigDecimal("stepstandardamount") : BigDecimal.ZERO;
                        controlAmt = controlAmt.add(stepstandardamount.multiply(ranges.get(i)));
                    }
                }
            } else {
                // This branch is also reached when ladder pricing is on but the distance is
                // missing, and a null distance yields zero. Example: a distance of 120 at a
                // standard of 0.5 gives 120 * 0.5 = 60.
                if (distance != null) {
                    controlAmt = distance.multiply(tripStandInfo.getBigDecimal("standardamount"));
                }
            }
        }
        return controlAmt;
    }

}
