// Stand-in for the platform: base of data entities, which have a primary key value.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
