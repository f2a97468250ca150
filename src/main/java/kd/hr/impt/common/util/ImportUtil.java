/*
 * Resolves the import format of a base-data field, preferring a per-entity override over the
 * template's field configuration.
 */
package kd.hr.impt.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 导入工具
 */
public class ImportUtil {
    /**
     * 基础资料字段的导入格式(imptattr)，有覆盖的格式时取覆盖的格式
     *
     * @param entityId       实体ID
     * @param fieldKey       基础资料字段
     * @param tplFieldConfig 导入字段配置
     * @param extF7Imptattrs 覆盖的导入格式
     * @return 导入格式，如number、name、number_name
     */
    public static String getBaseDataFormat(String entityId, String fieldKey, Map<String, Map<String, DynamicObject>> tplFieldConfig,
                                           Map<String, Map<String, String>> extF7Imptattrs) {
        Map<String, String> entityImptattrs = extF7Imptattrs.get(entityId);
        // containsKey is tested rather than the value, so an override mapped to null still wins
        // and returns null.
        if (entityImptattrs != null && entityImptattrs.containsKey(fieldKey)) {
            return entityImptattrs.get(fieldKey);
        }
        // Without an override, both the entity and the field must be present in tplFieldConfig, or
        // this chain throws NullPointerException.
        return tplFieldConfig.get(entityId).get(fieldKey).getString("imptattr");
    }
}
