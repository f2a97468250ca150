/* Stand-in of the host platform: the type of the rows of a tree entry. */
package kd.bos.entity;

public class TreeEntryType extends EntryType {
    public TreeEntryType(String name, String alias) {
        super(name, alias);
    }
}
