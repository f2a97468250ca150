/*
 * Immutable triple describing a field that references another entity: the owning entity id, the
 * base-data property and the referenced entity type, each fixed at construction.
 */
package kd.hr.impt.core.validate.dto;

import kd.bos.entity.property.BasedataProp;

/**
 * 引用单据的字段
 */
public class DistinctionWrapping {
    private final String entityId;
    private final BasedataProp property;
    /**
     * 引用的单据实体
     */
    private final String bdType;

    public DistinctionWrapping(String entityId, BasedataProp property, String bdType) {
        this.entityId = entityId;
        this.property = property;
        this.bdType = bdType;
    }

    public String getEntityId() {
        return entityId;
    }

    public BasedataProp getProperty() {
        return property;
    }

    public String getBdType() {
        return bdType;
    }
}
