// Stand-in for the host API: the type of a main entity (a bill or basedata).
package kd.bos.entity;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType {
    public MainEntityType(String name, String table) {
        super(name, table);
    }

    /** A property of the head, or else of an entry or sub-entry. */
    @Override
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = getProperties().get(name);
        return p != null ? p : findInEntries(this, name);
    }

    private static IDataEntityProperty findInEntries(DynamicObjectType type, String name) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ICollectionProperty && ((ICollectionProperty) p).getItemType() instanceof EntryType) {
                DynamicObjectType item = ((ICollectionProperty) p).getItemType();
                IDataEntityProperty found = item.getProperties().get(name);
                if (found == null) {
                    found = findInEntries(item, name);
                }
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
