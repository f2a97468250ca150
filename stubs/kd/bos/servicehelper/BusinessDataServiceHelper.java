/* Stand-in of the host platform: the stored records, held in memory per entity. */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();

    /** Host side: stores records under their entity and id. */
    public static void save(DynamicObject... records) {
        for (DynamicObject record : records) {
            STORE.computeIfAbsent(record.getDynamicObjectType().getName(), key -> new LinkedHashMap<>())
                    .put(record.getPkValue(), record);
        }
    }

    /** The stored records of the entity that meet every filter. */
    public static Stream<DynamicObject> query(String entity, QFilter[] filters) {
        return STORE.getOrDefault(entity, new HashMap<>()).values().stream()
                .filter(record -> Arrays.stream(filters).allMatch(filter -> filter.test(record)));
    }

    /**
     * This stub ignores fields and returns whole records, where the platform loads only the listed
     * fields.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        query(entity, filters).forEach(record -> records.put(record.getPkValue(), record));
        return records;
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> records = STORE.getOrDefault(type.getName(), new HashMap<>());
        return Arrays.stream(pks).map(records::get).filter(record -> record != null).toArray(DynamicObject[]::new);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
