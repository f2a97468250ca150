/* Stand-in of the host platform: the template each entity inherits, which tells history-model entities. */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.HashMap;
import java.util.Map;

public class HisCommonService {
    private static final HisCommonService INSTANCE = new HisCommonService();
    private final Map<String, String> inhRelations = new HashMap<>();

    public static HisCommonService getInstance() {
        return INSTANCE;
    }

    /** Host side: sets the template that an entity inherits. */
    public void setEntityInhRelation(String entity, String template) {
        inhRelations.put(entity, template);
    }

    public String entityInhRelation(String entity) {
        return inhRelations.get(entity);
    }
}
