/* Stand-in of the host platform: each user's permitted organisations and data rules, granted per entity and permission item. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class PermissionServiceHelper {
    private static final Map<String, List<Long>> PERM_ORGS = new HashMap<>();
    private static final Map<String, String> DATA_RULES = new HashMap<>();
    private static final Map<String, QFilter> BD_PROP_RULES = new HashMap<>();

    /** Host side: grants a permission item of an entity in organisations. */
    public static void grantOrgs(long userId, String entity, String permItem, Long... orgIds) {
        PERM_ORGS.put(userId + "|" + entity + "|" + permItem, Arrays.asList(orgIds));
    }

    /** Host side: grants a data rule script for an entity and permission item. */
    public static void grantDataRule(long userId, String entity, String permItem, String script) {
        DATA_RULES.put(userId + "|" + entity + "|" + permItem, script);
    }

    /** Host side: grants a data rule on the records that a base-data field may reference. */
    public static void grantBdPropRule(long userId, String entity, String propName, String permItem, QFilter filter) {
        BD_PROP_RULES.put(userId + "|" + entity + "|" + propName + "|" + permItem, filter);
    }

    /** The granted organisations that the organisation view holds. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entity, String permItem) {
        List<Long> granted = PERM_ORGS.getOrDefault(userId + "|" + entity + "|" + permItem, new ArrayList<>());
        return new HasPermOrgResult(OrgUnitServiceHelper.getAllOrg(viewType).stream().filter(granted::contains)
                .collect(Collectors.toList()));
    }

    /** The user's data rule script of the entity for the permission item, null when none. */
    public static String getDataRuleScript(long userId, String appId, String entity, String permItem) {
        return DATA_RULES.get(userId + "|" + entity + "|" + permItem);
    }

    /** The user's data rule of the base-data field, null when none. */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entity, String propName, String permItem) {
        QFilter filter = BD_PROP_RULES.get(userId + "|" + entity + "|" + propName + "|" + permItem);
        return filter == null ? null : filter.copy();
    }
}
