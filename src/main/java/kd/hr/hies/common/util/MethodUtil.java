/*
 * Static helpers for dotted field keys, base-data metadata lookups, splitting a list into parts
 * and logging filters; the metadata methods read the entity type through MetadataServiceHelper on
 * every call and keep no state.
 */
package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 导入公共方法
 */
public class MethodUtil {
    private static final Log LOGGER = LogFactory.getLog(MethodUtil.class);

    /**
     * a.b 取 a
     */
    public static String getLevelOneKey(String key) {
        // The dot is escaped because split takes a regex. "org.number" gives "org", a key without
        // a dot comes back whole, and ".x" gives an empty string.
        return key.split("\\.")[0];
    }

    /**
     * a.b 取 b
     */
    public static String getLastKey(String key) {
        // lastIndexOf returns -1 when there is no dot, so the +1 starts the substring at 0 and the
        // whole key is returned; "org.parent.number" gives "number".
        return key.substring(key.lastIndexOf('.') + 1);
    }

    /**
     * 基础资料的主要属性：number、name、enable、status对应的属性名，不是基础资料时为空
     *
     * @param entityId 基础资料实体
     * @return key=number、name、enable、status，value=属性名
     */
    public static Map<String, Object> getBdMainProp(String entityId) {
        Map<String, Object> mainProp = new HashMap<>(4);
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityId);
        // Any other entity type, such as a plain bill, leaves the map empty rather than null.
        if (entityType instanceof BasedataEntityType) {
            BasedataEntityType bdType = (BasedataEntityType) entityType;
            mainProp.put("number", bdType.getNumberProperty());
            mainProp.put("name", bdType.getNameProperty());
            mainProp.put("enable", bdType.getEnableProperty());
            mainProp.put("status", bdType.getStatusProperty());
        }
        return mainProp;
    }

    /**
     * 查询实体的字段在引用它的记录上的路径
     *
     * @param entityId 查询实体
     * @param propName 引用查询实体的字段
     * @return key=查询实体的字段，value=记录上的路径，如 person.number
     */
    public static Map<String, Object> getHRPersonQueryField(String entityId, String propName) {
        Map<String, Object> queryField = new HashMap<>();
        MetadataServiceHelper.getDataEntityType(entityId).getProperties()
                .forEach(prop -> queryField.put(prop.getName(), propName + "." + prop.getName()));
        return queryField;
    }

    /**
     * 将集合平均分为n份
     */
    public static <T> List<List<T>> averageAssign(List<T> list, int n) {
        List<List<T>> result = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Bounds use integer division of i*size by n: with 10 items and n=3 they are 0, 3, 6
            // and 10, giving parts of 3, 3 and 4. The parts are subList views of the input, so
            // changes to the input show through them. With n=0 the loop never runs and the result
            // is an empty list.
            result.add(list.subList(i * list.size() / n, (i + 1) * list.size() / n));
        }
        return result;
    }

    public static void printQfilters(QFilter[] qFilters, String tag) {
        LOGGER.info("{}:{}", tag, Arrays.toString(qFilters));
    }
}
