/* Stand-in of the host platform: a tree entry field. */
package kd.bos.entity.property;

import kd.bos.entity.TreeEntryType;

public class TreeEntryProp extends EntryProp {
    public TreeEntryProp(String name, TreeEntryType itemType) {
        super(name, itemType);
    }
}
