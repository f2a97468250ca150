/* Stand-in of the host platform: the properties of a type, found by name. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.ICollectionProperty;

public class DataEntityPropertyCollection extends ArrayList<DynamicProperty> {
    public DynamicProperty get(String name) {
        return stream().filter(prop -> prop.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * This stub ignores onlyDbProperty, which the platform uses to skip unstored properties.
     */
    public List<ICollectionProperty> getCollectionProperties(boolean onlyDbProperty) {
        return stream().filter(prop -> prop instanceof ICollectionProperty).map(prop -> (ICollectionProperty) prop)
                .collect(Collectors.toList());
    }
}
