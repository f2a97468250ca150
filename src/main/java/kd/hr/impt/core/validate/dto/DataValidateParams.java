/*
 * Bundles what validators need from one ImportStart: the unique-key fields split once per entity,
 * the BaseDataContainer for this run, and pass-through getters that read the context on every
 * call. It also looks up the current user's data-rule script for an entity and a permission item.
 */
package kd.hr.impt.core.validate.dto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.impt.core.init.ImportContext;
import kd.hr.impt.core.init.ImportStart;

/**
 * 校验数据参数
 */
public class DataValidateParams {
    private final ImportStart importStart;
    /**
     * key=实体ID，value=唯一键字段，由导入上下文的唯一值字段拆分而来
     */
    private final Map<String, List<String>> uniqueKeyFieldsMap = new HashMap<>();
    private final BaseDataContainer baseDataContainer;

    public DataValidateParams(ImportStart importStart) {
        this.importStart = importStart;
        // Each comma list becomes a mutable ArrayList, so ImportExample's "number" becomes
        // [number]. This runs only once, so unique keys added to the context later are not
        // included.
        importStart.getImportContext().getEntityIdToUniqueValMap().forEach((entityId, uniqueVal) -> uniqueKeyFieldsMap
                .put(entityId, new ArrayList<>(Arrays.asList(StringUtils.split(uniqueVal, ",")))));
        // One container per params object, so its rule cache lasts as long as this start() run.
        this.baseDataContainer = new BaseDataContainer(importStart.getImportContext());
    }

    public ImportStart getImportStart() {
        return importStart;
    }

    public Map<String, List<String>> getUniqueKeyFieldsMap() {
        return uniqueKeyFieldsMap;
    }

    public BaseDataContainer getBaseDataContainer() {
        return baseDataContainer;
    }

    public Map<String, String> getEntityExtUniqueValMap() {
        return getImportContext().getEntityExtUniqueValMap();
    }

    public Map<String, String> getEntityToNumberKey() {
        return getImportContext().getEntityToNumberKey();
    }

    public boolean isSerialModel() {
        return getImportContext().isSerialModel();
    }

    public boolean isDeleteTemplate() {
        return getImportContext().isDeleteTemplate();
    }

    public Map<String, Map<String, String>> getF7ExtUniqueValMap() {
        return getImportContext().getF7ExtUniqueValMap();
    }

    public Map<String, Map<String, Map<String, String>>> getF7ExtUniqueValFieldMap() {
        return getImportContext().getF7ExtUniqueValFieldMap();
    }

    /**
     * 当前用户在实体上该权限项的数据规则
     *
     * @param entityId   实体ID
     * @param permStatus 权限项
     * @return 数据规则，没有时为null
     */
    public BOSExpression getEntity2DataRuleScript(String entityId, String permStatus) {
        // The user id comes from RequestContext, so the rule returned belongs to whoever the
        // current request runs as; ImportExample sets that user to 1.
        String script = PermissionServiceHelper.getDataRuleScript(RequestContext.get().getCurrUserId(),
                getImportContext().getAppId(), entityId, permStatus);
        return script == null ? null : new BOSExpression(script);
    }

    private ImportContext getImportContext() {
        return importStart.getImportContext();
    }
}
