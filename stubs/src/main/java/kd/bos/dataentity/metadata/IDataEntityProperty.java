// Stand-in for the host API: a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** The column that holds this property. */
    String getAlias();

    IDataEntityType getParent();

    Class<?> getPropertyType();
}
