// Stand-in for the platform: an amount field; no currency field is configured for it here.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {

    public AmountProp(String name) {
        super(name);
    }

    public String getControlPropName() {
        return null;
    }
}
