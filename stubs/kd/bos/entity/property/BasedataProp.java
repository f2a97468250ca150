/* Stand-in of the host platform: a base-data field, with its referenced type and configured filter. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BasedataProp extends DynamicProperty implements IBasedataField {
    private final MainEntityType complexType;
    private boolean showOnlyAudited;
    private QFilter filter;

    public BasedataProp(String name, String alias, MainEntityType complexType) {
        super(name, alias);
        this.complexType = complexType;
    }

    @Override
    public MainEntityType getComplexType() {
        return complexType;
    }

    public boolean isShowOnlyAudited() {
        return showOnlyAudited;
    }

    public void setShowOnlyAudited(boolean showOnlyAudited) {
        this.showOnlyAudited = showOnlyAudited;
    }

    /** The filter configured on the field, null when none. */
    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}
