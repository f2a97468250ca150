/* Stand-in of the host platform: an organisation field. */
package kd.bos.entity.property;

import kd.bos.entity.MainEntityType;

public class OrgProp extends BasedataProp {
    public OrgProp(String name, String alias, MainEntityType complexType) {
        super(name, alias, complexType);
    }
}
