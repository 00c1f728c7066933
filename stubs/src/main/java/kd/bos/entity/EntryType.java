// Stand-in for the host API: the type of an entry (or sub-entry) of an entity.
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name, String table) {
        super(name, table);
    }
}
