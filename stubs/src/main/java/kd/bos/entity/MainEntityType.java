// Stand-in for the host API: the type of a main entity (a bill or basedata).
package kd.bos.entity;

public class MainEntityType extends EntityType {
    public MainEntityType(String name, String table) {
        super(name, table);
    }
}
