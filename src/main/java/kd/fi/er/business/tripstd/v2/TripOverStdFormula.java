/*
 * Chooses the over-standard formula from the TravelCurrencyControl parameter, lets the first
 * registered extension plugin replace that choice, and offers a default check of whether an amount
 * exceeds its standard. getCalcExprField gathers listener fields from all three built-in formulas
 * and the plugin, so callers watch the fields of whichever formula getInstance may hand out,
 * whatever the parameter currently holds.
 */
package kd.fi.er.business.tripstd.v2;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.extplugin.PluginProxy;
import kd.fi.er.business.tripstd.v2.imp.formula.overstd.CurCurrencyTripStdOverFormula;
import kd.fi.er.business.tripstd.v2.imp.formula.overstd.OriCurrencyTripStdOverFormula;
import kd.fi.er.business.tripstd.v2.imp.formula.overstd.StandCurrencyTripStdOverFormula;
import kd.fi.er.business.utils.ErStdConfig;
import kd.sdk.fi.er.extpoint.tripstd.v2.ITripOverStdFormula;

/**
 * 根据管理参数 获取对应的 标准外 计算模式
 * 同时提供默认的比较方法
 *
 */
public class TripOverStdFormula {
    /**
     * 比较 申请金额和标准费用 是否大于
     * @param amt 申请金额
     * @param controlAmt 标准费用
     * @param overDiffRange 标准费用大于0时，是否要求超出部分大于差异阈值
     * @return 是否超标
     */
    public static boolean overAmount(BigDecimal amt, BigDecimal controlAmt, boolean overDiffRange){
        // A missing amount or a missing standard counts as not over, never as an error.
        if (amt == null || controlAmt == null){
            return false;
        }
        // The threshold applies only to a positive standard with overDiffRange set: if
        // getSafeAccentryDiffRange returned 1, an amount of 100.5 against 100 differs by 0.5 and
        // is not over, while 101.5 is.
        if (controlAmt.compareTo(BigDecimal.ZERO) > 0 && overDiffRange) {
            return amt.compareTo(controlAmt) > 0
                    && amt.subtract(controlAmt).compareTo(ErStdConfig.getSafeAccentryDiffRange()) > 0;//差异阈值
        } else {
            // Here any strict excess counts; with a zero standard, any amount above zero is over.
            return amt.compareTo(controlAmt) > 0;
        }
    }
    
    public static ITripOverStdFormula getInstance(){
        // Any value other than "2" or "3", including null, falls through to oriFormula.
        Object travelcurrencycontrol = ErStdConfig.get("TravelCurrencyControl");
        ITripOverStdFormula formula;
        if ("2".equals(travelcurrencycontrol)) {
            formula = curFormula;
        } else if ("3".equals(travelcurrencycontrol)) {
            formula = standFormula;
        } else {
            formula = oriFormula;
        }
        PluginProxy<ITripOverStdFormula> pluginProxy =
                PluginProxy.create(ITripOverStdFormula.class, "FI_ER_TRIPSTD_V2_OVERSTD_FORMULA");
        // A registered plugin always overrides the parameter choice, and only the first plugin in
        // the list is used.
        if (pluginProxy.getPlugins().size() > 0){
            formula = pluginProxy.getPlugins().get(0);
        }
        return formula;
    }

    public static ITripOverStdFormula oriFormula = new OriCurrencyTripStdOverFormula();
    public static ITripOverStdFormula standFormula = new StandCurrencyTripStdOverFormula();
    public static ITripOverStdFormula curFormula = new CurCurrencyTripStdOverFormula();

    public static Set<String> getCalcExprField(){
        Set<String> exprFields = Sets.newHashSetWithExpectedSize(8);
        exprFields.addAll(oriFormula.getListenerFields());
        exprFields.addAll(standFormula.getListenerFields());
        exprFields.addAll(curFormula.getListenerFields());
        // Uses the same extension point as getInstance, so the plugin's fields are watched
        // whenever getInstance could return that plugin.
        PluginProxy<ITripOverStdFormula> pluginProxy =
                PluginProxy.create(ITripOverStdFormula.class, "FI_ER_TRIPSTD_V2_OVERSTD_FORMULA");
        if (pluginProxy.getPlugins().size() > 0){
            exprFields.addAll(pluginProxy.getPlugins().get(0).getListenerFields());
        }
        return exprFields;
    }
}
