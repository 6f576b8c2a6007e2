// Stand-in for the platform: the type of a data entity (its name, table alias and properties).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {

    String getAlias();

    IDataEntityType getParent();

    IDataEntityProperty getPrimaryKey();

    DataEntityPropertyCollection getProperties();
}
