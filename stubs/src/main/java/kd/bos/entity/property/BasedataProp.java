// Stand-in for the host API: a reference to a basedata entity, held as its id.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(String name, String alias, String baseEntityId) {
        super(name, alias, DynamicObject.class);
        this.baseEntityId = baseEntityId;
    }

    /** The referenced entity's name. */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
