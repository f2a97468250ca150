/* Stand-in of the host platform: a property of an entity type. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** The stored column, blank when the property is not stored. */
    String getAlias();
}
