// Stand-in for the host API: the type of an entity, entry or query row.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    /** The table that holds this type's rows. */
    String getAlias();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty findProperty(String name);
}
