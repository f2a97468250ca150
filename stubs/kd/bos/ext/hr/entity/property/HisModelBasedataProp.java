/* Stand-in of the host platform: a field that references history-model base data. */
package kd.bos.ext.hr.entity.property;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

public class HisModelBasedataProp extends BasedataProp {
    public HisModelBasedataProp(String name, String alias, MainEntityType complexType) {
        super(name, alias, complexType);
    }
}
