// Stand-in for the platform: an amount field; no currency field is configured for it here. Unset it reads 0.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class AmountProp extends DecimalProp {

    public AmountProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return BigDecimal.ZERO;
    }

    public String getControlPropName() {
        return null;
    }
}
