// Stand-in for the host API: the type of a basedata entity.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name, String table) {
        super(name, table);
    }

    /** The property that holds an object's name. */
    public String getNameProperty() {
        return findProperty("name") != null ? "name" : null;
    }
}
