/* Stand-in of the host platform: a text field held per language. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MuliLangTextProp extends DynamicProperty {
    public MuliLangTextProp(String name, String alias) {
        super(name, alias);
    }
}
