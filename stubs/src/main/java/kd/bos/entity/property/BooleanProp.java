// Stand-in for the platform: a yes/no field (learned from a boolean value); unset it reads false.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {

    public BooleanProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return false;
    }
}
