// Stand-in for the platform: an amount field; no currency field is configured for it here. Unset it reads its
// default value (the form's; else 0).
package kd.bos.entity.property;

import java.math.BigDecimal;

public class AmountProp extends DecimalProp {

    private final BigDecimal defaultValue;

    public AmountProp(String name) {
        this(name, null);
    }

    public AmountProp(String name, BigDecimal defaultValue) {
        super(name);
        this.defaultValue = defaultValue == null ? BigDecimal.ZERO : defaultValue;
    }

    public String getControlPropName() {
        return null;
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }
}
