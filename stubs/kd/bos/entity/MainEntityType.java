/* Stand-in of the host platform: the type of a stored entity, with its entries. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {
    private final String dbRouteKey;

    public MainEntityType(String name, String alias, String dbRouteKey) {
        super(name, alias);
        this.dbRouteKey = dbRouteKey;
    }

    /** The type itself and each of its entries, by name. */
    public Map<String, DynamicObjectType> getAllEntities() {
        Map<String, DynamicObjectType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        getProperties().stream().filter(prop -> prop instanceof EntryProp)
                .forEach(prop -> entities.put(prop.getName(), ((EntryProp) prop).getItemType()));
        return entities;
    }

    /** The fields of the type and of its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        getAllEntities().values().forEach(type -> {
            for (DynamicProperty prop : type.getProperties()) {
                fields.putIfAbsent(prop.getName(), prop);
            }
        });
        return fields;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }
}
