/* Stand-in of the host platform: an entry field, holding rows of its item type. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty implements ICollectionProperty {
    private final EntryType itemType;

    public EntryProp(String name, EntryType itemType) {
        super(name, "");
        this.itemType = itemType;
    }

    public EntryType getItemType() {
        return itemType;
    }
}
