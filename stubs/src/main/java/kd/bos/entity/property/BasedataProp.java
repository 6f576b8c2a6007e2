// Stand-in for the platform: a reference to another entity (the referenced type names the entity); no default value is
// configured here, and the org field only where the data file declares one.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BasedataProp extends DynamicComplexProperty {

    public BasedataProp(String name, DynamicObjectType refType) {
        super(name, refType);
    }

    public String getBaseEntityId() {
        return getDynamicComplexPropertyType() == null ? null : getDynamicComplexPropertyType().getName();
    }

    public FieldDefValue getDefValue2() {
        return null;
    }

    private String orgProp;

    public String getOrgProp() {
        return orgProp;
    }

    public void setOrgProp(String orgProp) {
        this.orgProp = orgProp;
    }
}
