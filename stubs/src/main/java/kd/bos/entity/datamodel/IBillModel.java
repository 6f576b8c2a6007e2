// Stand-in for the platform: the data model of a bill, which can load a stored bill.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {

    void load(Object pk);
}
