/* Stand-in of the host platform: a field that references a query entity, such as a person query. */
package kd.bos.ext.hr.metadata.prop;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

public class QueryProp extends BasedataProp implements IQueryProp {
    public QueryProp(String name, String alias, MainEntityType complexType) {
        super(name, alias, complexType);
    }
}
