// Stand-in for the host API: entity metadata by name.
package kd.bos.entity;

import kd.bos.standin.Meta;

public class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return Meta.type(entityName);
    }
}
