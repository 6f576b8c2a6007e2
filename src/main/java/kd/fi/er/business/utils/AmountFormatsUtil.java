/*
 * Shows amounts as money text in a currency, with the currency's symbol and precision and the
 * number format of the user.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.fi.er.business.daily.service.model.CurrencyBO;

import org.apache.commons.lang3.StringUtils;

public class AmountFormatsUtil {

    private AmountFormatsUtil() {
    }

    /** The amount as money text of the currency (symbol and precision of bd_currency). */
    public static String formatMoneyByUser(Long userId, DynamicObject currency, BigDecimal amount) {
        if (currency == null) {
            return formatMoney(userId, "", 2, amount);
        }
        if (!currency.containsProperty("amtprecision") || StringUtils.isEmpty(currency.getString("sign"))) {
            return formatMoneyByUser(userId, new CurrencyBO(ErCommonUtils.getPk(currency)), amount);
        }
        return formatMoney(userId, currency.getString("sign"), currency.getInt("amtprecision"), amount);
    }

    public static String formatMoneyByUser(Long userId, CurrencyBO currency, BigDecimal amount) {
        return formatMoney(userId, currency.getSign(), currency.getAmtPrecision(), amount);
    }

    /** The user's currency format with the symbol and precision (a precision outside 0..10 counts as 2). */
    private static String formatMoney(Long userId, String sign, int precision, BigDecimal amount) {
        return AmountUtils.formatMoneyByUser(userId, StringUtils.defaultString(sign), precision,
                amount == null ? BigDecimal.ZERO : amount);
    }

    /** Shows the amount in the label as money text of the current user. */
    public static void setAmountLabel(Label label, DynamicObject currency, BigDecimal amount) {
        if (label != null) {
            label.setText(formatMoneyByUser(RequestContext.get().getCurrUserId(), currency, amount));
        }
    }
}
