/* Stand-in of the host platform: a multi-value field that references history-model base data. */
package kd.bos.ext.hr.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulHisModelBasedataProp extends DynamicProperty {
    public MulHisModelBasedataProp(String name, String alias) {
        super(name, alias);
    }
}
