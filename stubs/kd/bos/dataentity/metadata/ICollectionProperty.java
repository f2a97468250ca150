/* Stand-in of the host platform: a property that holds rows, such as an entry. */
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
}
