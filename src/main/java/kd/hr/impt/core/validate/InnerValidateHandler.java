/*
 * Base class for import validators. A subclass implements validate and uses the shared params for
 * template-column lookups and for building the text key of a base-data value.
 * setDataValidateParams must be called before the column helpers, which read the template columns
 * through it.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.dto.DataValidateParams;

/**
 * 导入校验器的基类
 */
public abstract class InnerValidateHandler {
    private DataValidateParams dataValidateParams;
    private boolean enable;

    /**
     * 校验单据，错误写入导入日志
     *
     * @param billDataList 导入的单据
     * @param importLog    导入日志
     */
    public abstract void validate(List<ImportBillData> billDataList, ImportLog importLog);

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public DataValidateParams getDataValidateParams() {
        return dataValidateParams;
    }

    public void setDataValidateParams(DataValidateParams dataValidateParams) {
        this.dataValidateParams = dataValidateParams;
    }

    /**
     * 字段在模板中的列号，从1开始
     *
     * @param fieldKey 字段
     * @param entityId 实体ID
     * @return 列号，字段不在模板中时为null
     */
    protected String getCellIndex(String fieldKey, String entityId) {
        // With columns number, name and org in that order, "org" gives "3"; a field not in the
        // template gives null.
        List<String> fieldKeys = new ArrayList<>(getTplColumns(entityId).keySet());
        return fieldKeys.contains(fieldKey) ? String.valueOf(fieldKeys.indexOf(fieldKey) + 1) : null;
    }

    /**
     * 模板中列号对应的列标题
     */
    protected String getCellName(String cellIndex, String entityId) {
        // Inverse of getCellIndex: "3" gives the third title, and an index that is not numeric or
        // is out of range throws.
        return new ArrayList<>(getTplColumns(entityId).values()).get(Integer.parseInt(cellIndex) - 1);
    }

    private Map<String, String> getTplColumns(String entityId) {
        // Returns null for an entity with no template columns, which makes both helpers above
        // throw NullPointerException.
        return dataValidateParams.getImportStart().getImportContext().getTplColumns().get(entityId);
    }

    /**
     * 描述基础资料的值：按导入格式取的值，再加上附加的唯一值
     *
     * @param basedata             基础资料
     * @param baseDataFormat       导入格式
     * @param bdFieldMainPropName  格式对应的属性
     * @param entityJson           实体数据
     * @param extUniqueVals        附加的唯一值字段
     * @param extUniqueValFieldMap 附加的唯一值字段对应的实体字段
     * @return 基础资料的值
     */
    protected String getPutWhereKey(JSONObject basedata, String baseDataFormat, Map<String, Object> bdFieldMainPropName,
                                    JSONObject entityJson, String[] extUniqueVals, Map<String, String> extUniqueValFieldMap) {
        // String.valueOf turns a null base key into the text "null".
        StringBuilder key = new StringBuilder(String.valueOf(ImportServiceHelper.getPutWhereKey(basedata, baseDataFormat,
                bdFieldMainPropName)));
        if (extUniqueVals != null) {
            for (String extUniqueVal : extUniqueVals) {
                // Each extra field name is mapped to the entity field that holds its value; a name
                // with no mapping, or a null map, uses the name itself.
                String fieldKey = extUniqueValFieldMap == null ? extUniqueVal
                        : extUniqueValFieldMap.getOrDefault(extUniqueVal, extUniqueVal);
                // For base key "O1", extra fields [corp] and the mapping corp→company, the result
                // is "O1," followed by entityJson's company value; a missing value appends "null".
                key.append(',').append(entityJson.get(fieldKey));
            }
        }
        return key.toString();
    }
}
