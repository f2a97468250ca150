/* Stand-in of the host platform: the type of the rows of an entry; its alias is the entry table. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {
    public EntryType(String name, String alias) {
        super(name, alias);
    }
}
