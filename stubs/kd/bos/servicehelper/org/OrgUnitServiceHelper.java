/* Stand-in of the host platform: the organisations and their functions; an organisation view holds the organisations of one function. */
package kd.bos.servicehelper.org;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class OrgUnitServiceHelper {
    private static final Map<Long, Set<String>> ORG_FUNCTIONS = new LinkedHashMap<>();

    /** Host side: adds an organisation with its functions. */
    public static void addOrg(Long orgId, String... functions) {
        ORG_FUNCTIONS.put(orgId, new HashSet<>(Arrays.asList(functions)));
    }

    public static boolean hasOrgFunction(Long orgId, String function) {
        return ORG_FUNCTIONS.getOrDefault(orgId, new HashSet<>()).contains(function);
    }

    public static List<Long> getAllOrg(String viewType) {
        return ORG_FUNCTIONS.keySet().stream().filter(orgId -> hasOrgFunction(orgId, viewType)).collect(Collectors.toList());
    }
}
