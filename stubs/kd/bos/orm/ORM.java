/* Stand-in of the host platform: queries the stored records. */
package kd.bos.orm;

import java.util.Comparator;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** The records that meet the filters, in ascending id order, the only order the stand-in knows. */
    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.query(entity, filters).sorted(Comparator.comparingLong(record -> record.getLong("id")))
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
    }
}
