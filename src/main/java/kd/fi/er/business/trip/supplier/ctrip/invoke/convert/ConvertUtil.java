/*
 * Conversion helpers for supplier data.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke.convert;

import java.lang.reflect.Method;
import java.math.BigDecimal;

/**
 * Conversion helpers for supplier data.
 */
public class ConvertUtil {

    /** Amount that marks an order amount the supplier has not given yet. */
    private static final BigDecimal ORDER_AMOUNT_INIT = new BigDecimal("-999999999");

    private ConvertUtil() {
    }

    public static BigDecimal getOrderAmountInit() {
        return ORDER_AMOUNT_INIT;
    }

    /**
     * The constant of the enum whose key (getKey) or name equals the value, ignoring case; null
     * for an empty value or when nothing matches.
     */
    public static <T extends Enum<T>> T getEnum(String value, Class<T> enumClass) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String text = value.trim();
        Method keyGetter = null;
        try {
            keyGetter = enumClass.getMethod("getKey");
        } catch (NoSuchMethodException e) {
            // matched by name only
        }
        for (T constant : enumClass.getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(text)) {
                return constant;
            }
            if (keyGetter != null) {
                try {
                    Object key = keyGetter.invoke(constant);
                    if (key != null && key.toString().equalsIgnoreCase(text)) {
                        return constant;
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }
}
