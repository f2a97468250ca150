/* Stand-in of the host platform: the code rules of the entities. */
package kd.bos.coderule.service.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;

public class CodeRuleCache {
    private static final Map<String, List<CodeRuleInfo>> RULES = new HashMap<>();

    /** Host side: adds a rule to its entity. */
    public static void addCodeRule(CodeRuleInfo rule) {
        RULES.computeIfAbsent(rule.getBizObjectId(), key -> new ArrayList<>()).add(rule);
    }

    public static List<CodeRuleInfo> getAllCodeRuleByEntity(String entity) {
        return RULES.get(entity);
    }
}
