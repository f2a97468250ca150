/*
 * Holds the configuration and shared state of one import: template columns and field settings,
 * unique-value and numbering keys, base-data format overrides, plugins, the error log and the run
 * flags. The collection fields are final and the getters hand them out live, so callers such as
 * ImportExample fill them by mutation. ImportStart, DataValidateParams, BaseDataContainer and the
 * validators read them during start().
 */
package kd.hr.impt.core.init;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.plugin.HRImportPlugin;

/**
 * 导入上下文：导入模板的配置及导入日志
 */
public class ImportContext {
    /**
     * One log per context; ImportStart.start passes it to the data-rule validator.
     */
    private final ImportLog importLog = new ImportLog();
    /**
     * key=实体ID，value=唯一值字段，逗号分隔
     */
    private final Map<String, String> entityIdToUniqueValMap = new HashMap<>();
    /**
     * key=实体ID，value=附加的唯一值字段，逗号分隔
     */
    private final Map<String, String> entityExtUniqueValMap = new HashMap<>();
    /**
     * key=实体ID，value=编号字段
     */
    private final Map<String, String> entityToNumberKey = new HashMap<>();
    /**
     * key=实体ID，value=(key=字段，value=字段配置，含imptattr)
     */
    private final Map<String, Map<String, DynamicObject>> tplFieldConfig = new HashMap<>();
    /**
     * key=实体ID，value=(key=字段，value=覆盖的imptattr)
     */
    private final Map<String, Map<String, String>> extF7Imptattrs = new HashMap<>();
    /**
     * key=实体ID，value=(key=基础资料字段，value=(key=格式，value=属性名、LongProp或TextProp))
     */
    private final Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = new HashMap<>();
    /**
     * key=实体ID，value=(key=基础资料字段，value=附加的唯一值字段，逗号分隔)
     */
    private final Map<String, Map<String, String>> f7ExtUniqueValMap = new HashMap<>();
    /**
     * key=实体ID，value=(key=基础资料字段，value=(key=附加的唯一值字段，value=取值的实体字段))
     */
    private final Map<String, Map<String, Map<String, String>>> f7ExtUniqueValFieldMap = new HashMap<>();
    /**
     * 模板的列：key=实体ID，value=(key=字段，value=列标题)，按列的顺序
     */
    private final Map<String, LinkedHashMap<String, String>> tplColumns = new HashMap<>();
    private final List<HRImportPlugin> plugins = new ArrayList<>();
    /**
     * 格式校验失败的行
     */
    private final Set<Integer> formatFailedRowIndex = new HashSet<>();
    private String appId;
    /**
     * 导入的权限项
     */
    private String permItemId;
    private boolean deleteTemplate;
    private boolean serialModel;

    public ImportLog getImportLog() {
        return importLog;
    }

    /**
     * DataValidateParams splits each value on commas once, in its constructor: "number,name"
     * becomes [number, name], and entries added after that point are not seen.
     */
    public Map<String, String> getEntityIdToUniqueValMap() {
        return entityIdToUniqueValMap;
    }

    public Map<String, String> getEntityExtUniqueValMap() {
        return entityExtUniqueValMap;
    }

    public Map<String, String> getEntityToNumberKey() {
        return entityToNumberKey;
    }

    /**
     * ImportUtil.getBaseDataFormat falls back to the imptattr of these field records when
     * getExtF7Imptattrs holds no override for the field.
     */
    public Map<String, Map<String, DynamicObject>> getTplFieldConfig() {
        return tplFieldConfig;
    }

    public Map<String, Map<String, String>> getExtF7Imptattrs() {
        return extF7Imptattrs;
    }

    public Map<String, Map<String, Map<String, Object>>> getEntityBdFieldMainPropName() {
        return entityBdFieldMainPropName;
    }

    public Map<String, Map<String, String>> getF7ExtUniqueValMap() {
        return f7ExtUniqueValMap;
    }

    public Map<String, Map<String, Map<String, String>>> getF7ExtUniqueValFieldMap() {
        return f7ExtUniqueValFieldMap;
    }

    /**
     * The LinkedHashMap order is the column order. InnerValidateHandler turns a field's position
     * into a 1-based column number, and a column number back into its title.
     */
    public Map<String, LinkedHashMap<String, String>> getTplColumns() {
        return tplColumns;
    }

    /**
     * HRImpPluginEngine calls the plugins in this list order.
     */
    public List<HRImportPlugin> getPlugins() {
        return plugins;
    }

    /**
     * ImportStart.start hands this set to the new-or-update analysis.
     */
    public Set<Integer> getFormatFailedRowIndex() {
        return formatFailedRowIndex;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPermItemId() {
        return permItemId;
    }

    /**
     * BaseDataContainer passes this, together with the app id, when it requests the data rule of a
     * base-data field.
     */
    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public boolean isDeleteTemplate() {
        return deleteTemplate;
    }

    /**
     * When true, ImportStart.start sets every bill's opType to "delete" before the analysis.
     */
    public void setDeleteTemplate(boolean deleteTemplate) {
        this.deleteTemplate = deleteTemplate;
    }

    public boolean isSerialModel() {
        return serialModel;
    }

    public void setSerialModel(boolean serialModel) {
        this.serialModel = serialModel;
    }
}
