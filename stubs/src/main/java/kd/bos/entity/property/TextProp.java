// Stand-in for the platform: a text field (learned from a text value).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

    public TextProp(String name) {
        super(name);
    }
}
