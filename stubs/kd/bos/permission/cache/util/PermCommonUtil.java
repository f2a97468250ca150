/* Stand-in of the host platform: the organisation view that controls each entity's permissions. */
package kd.bos.permission.cache.util;

import java.util.HashMap;
import java.util.Map;

public class PermCommonUtil {
    private static final Map<String, String> VIEW_SCHEMES = new HashMap<>();

    /** Host side: sets the organisation view of an entity. */
    public static void setPermOrgViewScheme(String entity, String viewType) {
        VIEW_SCHEMES.put(entity, viewType);
    }

    public static String getPermOrgViewScheme(String entity) {
        return VIEW_SCHEMES.get(entity);
    }
}
