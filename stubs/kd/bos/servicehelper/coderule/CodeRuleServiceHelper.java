/* Stand-in of the host platform: hands out numbers from an entity's code rule. */
package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    /** The next count numbers of the entity's first rule, none when it has no rule. */
    public static String[] getBatchNumber(String entity, DynamicObject record, String orgId, int count) {
        List<CodeRuleInfo> rules = CodeRuleCache.getAllCodeRuleByEntity(entity);
        String[] numbers = new String[rules == null ? 0 : count];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = rules.get(0).nextNumber();
        }
        return numbers;
    }
}
