/* Stand-in of the host platform: the type of a bill. */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name, String alias, String dbRouteKey) {
        super(name, alias, dbRouteKey);
    }
}
