/*
 * Holds one shared instance each of the day, mile and fixed-amount control formulas, and merges
 * the fields that the day and mile formulas listen to into one set for callers that react to field
 * changes.
 */
package kd.fi.er.business.tripstd.v2;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.fi.er.business.tripstd.v2.imp.formula.controlamt.DaysControlAmtFormula;
import kd.fi.er.business.tripstd.v2.imp.formula.controlamt.FixedAmtFormula;
import kd.fi.er.business.tripstd.v2.imp.formula.controlamt.MilesControlAmtFormula;

/**
 * 计算管控标准 各模式封装类
 */
public class TripControlAmtFormula {

    /**
     * Only the day and mile formulas contribute here, so the fixed-amount formula's listener
     * fields never appear; a field named by both formulas appears once in the set.
     */
    public static Set<String> getCalcExprField(){
        Set<String> exprFields = Sets.newHashSetWithExpectedSize(8);
        exprFields.addAll(byDays.getListenerFields());
        exprFields.addAll(byMiles.getListenerFields());
        return exprFields;
    }

    public static ITripControlAmtFormula byDays = new DaysControlAmtFormula();
    public static ITripControlAmtFormula byMiles = new MilesControlAmtFormula();
    public static ITripControlAmtFormula byFixAmount = new FixedAmtFormula();
}
