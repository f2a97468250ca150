/*
 * Per-import cache for validation. It holds the existing records found by the analysis, which
 * ImportStart sets, and the base-data ids that each field's data rule permits, loaded lazily and
 * memoized by key.
 */
package kd.hr.impt.core.validate.dto;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.core.init.ImportContext;

/**
 * 校验用的数据容器
 */
public class BaseDataContainer {
    private final ImportContext importContext;
    /**
     * 数据库中已存在的数据，key=主键
     */
    private Map<Object, DynamicObject> existsEntityDyMap = new HashMap<>();
    /**
     * 数据规则允许引用的基础资料id，key=实体ID|基础资料实体|字段
     */
    private final Map<String, Set<Object>> dataRulePermBasedata = new HashMap<>();

    public BaseDataContainer(ImportContext importContext) {
        this.importContext = importContext;
    }

    public Map<Object, DynamicObject> getExistsEntityDyMap() {
        return existsEntityDyMap;
    }

    /**
     * ImportStart replaces the initial empty map with the map returned by the analysis.
     */
    public void setExistsEntityDyMap(Map<Object, DynamicObject> existsEntityDyMap) {
        this.existsEntityDyMap = existsEntityDyMap;
    }

    /**
     * 基础资料字段的数据规则允许引用的基础资料id
     *
     * @param mainEntityId 实体ID
     * @param bdEntityId   基础资料实体
     * @param fieldKey     基础资料字段
     * @return 基础资料id，字段没有数据规则时为null
     */
    public Set<Object> getDataRulePermBasedata(String mainEntityId, String bdEntityId, String fieldKey) {
        // For example "hies_employee|bos_org|org".
        String key = mainEntityId + "|" + bdEntityId + "|" + fieldKey;
        // containsKey is used instead of a null check because a field without a data rule is
        // stored as null, and this stops that field from being queried again.
        if (!dataRulePermBasedata.containsKey(key)) {
            QFilter dataRule = ImportServiceHelper.getDataRuleForBdProp(mainEntityId, importContext.getAppId(),
                    importContext.getPermItemId(),
                    MetadataServiceHelper.getDataEntityType(mainEntityId).getAllFields().get(fieldKey));
            // When there is a rule, the base data matching it is loaded and reduced to the set of
            // its primary keys.
            dataRulePermBasedata.put(key, dataRule == null ? null
                    : Arrays.stream(new HRBaseServiceHelper(bdEntityId).loadDynamicObjectArray(new QFilter[]{dataRule}))
                    .map(DynamicObject::getPkValue).collect(Collectors.toSet()));
        }
        return dataRulePermBasedata.get(key);
    }
}
