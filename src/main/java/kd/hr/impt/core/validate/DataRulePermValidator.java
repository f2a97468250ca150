/*
 * Checks imported bill data against the data-rule permission scripts of each entity and against
 * the set of base-data records the user may reference. validate walks every bill. Each top-level
 * entity object, and each row of an entity array, goes to handleDataJson. That method picks a rule
 * expression by operation type and evaluates it: on header and entry values for a normal import,
 * or on the stored entity for a delete template. After the rows, hasF7BdPermit checks every
 * referenced base-data record against the permitted ids. Every failure is written as a row error
 * into the shared ImportLog rather than thrown.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.property.EntryProp;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 数据规则权限验证器
 */
public final class DataRulePermValidator extends InnerValidateHandler {
    private static final Log LOGGER = LogFactory.getLog(DataRulePermValidator.class);

    /**
     * Each key of billData.getData() is used as the entity id for rule lookup. An array value is
     * treated as entry rows and every row is checked on its own. The stored entity is looked up
     * only when the bill carries a primary key, so new records reach the delete path with null.
     */
    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        if (!isEnable()) {
            return;
        }
        BaseDataContainer baseDataContainer = getDataValidateParams().getBaseDataContainer();
        Map<Object, DynamicObject> existsEntityDyMap = baseDataContainer.getExistsEntityDyMap();
        for (ImportBillData billData : billDataList) {
            billData.getData().forEach((key, value) -> {
                if (value instanceof JSONArray) {
                    for (Object obj : (JSONArray) value) {
                        JSONObject json = (JSONObject) obj;
                        handleDataJson(key, json, importLog, billData, billData.getPkId() == null ? null : existsEntityDyMap.get(billData.getPkId()));
                    }
                } else {
                    handleDataJson(key, (JSONObject) value, importLog, billData, billData.getPkId() == null ? null : existsEntityDyMap.get(billData.getPkId()));
                }
            });
            // Base-data permission is checked once per bill, after all entity rows, so a bill can
            // collect both rule errors and base-data errors.
            hasF7BdPermit(billData, importLog);
        }
    }

    private void handleDataJson(String entityId, JSONObject dataJson, ImportLog importLog, ImportBillData billData,
                                DynamicObject existsEntityDy) {
        // A row-level "$opType" overrides the bill's operation type, so rows in one bill can be
        // checked against different permission scripts.
        String opType = dataJson.containsKey("$opType") ? dataJson.getString("$opType") : billData.getOpType();
        BOSExpression bosExpression = getDataValidateParams().getEntity2DataRuleScript(entityId,
                DataValidateServiceHelper.getPermissionStatus(opType));
        // A missing expression, or the literal "1=1", means no restriction for this entity and
        // operation, so nothing is evaluated or logged.
        if (bosExpression == null || "1=1".equals(bosExpression.getExpression())) {
            return;
        }
        String dataRuleScript = bosExpression.getExpression();
        AtomicBoolean validateResult = new AtomicBoolean(true);
        // The literal "1!=1" fails the row directly without running the formula engine.
        if ("1!=1".equals(dataRuleScript)) {
            validateResult.set(false);
        } else {
            //执行规则计算公式
            Set<String> vars = bosExpression.getVars();
            Map<String, Object> varValues = new HashMap<>(vars.size());
            LOGGER.info("DataRulePermValidator_handleDataJson(),entityId:{},isError:{},bosExpression：{}", entityId, bosExpression.isError(), bosExpression.toString());
            // An expression flagged as erroneous or rendering blank is skipped silently, leaving
            // the row accepted.
            if (bosExpression.isError() || HRStringUtils.isBlank(bosExpression.toString())) {
                return;
            }
            // Delete templates check values already stored on the existing entity, because the
            // sheet only identifies the records to remove. Their failures use a different error
            // code and return before the common error write below.
            if (getDataValidateParams().isDeleteTemplate()) {
                validateOfDelType(existsEntityDy, bosExpression, validateResult, vars, varValues);
                if (!validateResult.get()) {
                    DataValidateServiceHelper.writeRowErrorLog(10,
                            importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex());
                    return;
                }
            } else {
                validateOfCommonType(entityId, dataJson, billData, bosExpression, validateResult, vars, varValues);
            }
        }
        if (!validateResult.get()) {
            DataValidateServiceHelper.writeRowErrorLog(11,
                    importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex());
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void validateOfCommonType(String entityId, JSONObject dataJson, ImportBillData billData, BOSExpression bosExpression, AtomicBoolean validateResult, Set<String> vars, Map<String, Object> varValues) {
        // Every top-level field is handed to the helper with vars and varValues before any formula
        // runs, so header values are available when entry rows are evaluated.
        dataJson.entrySet().forEach(entry -> DataValidateServiceHelper.containsKey(entityId, vars, varValues, entry));
        // Selects entry arrays whose first row holds at least one rule variable. For example, vars
        // {"qty"} and a field "entry":[{"qty":1}] put that array in collects. Only the first row's
        // keys decide.
        List<Object> collects = dataJson.values().stream().filter(v -> (v instanceof JSONArray && ((JSONArray) v).size() > 0
                && (vars.stream().anyMatch(key -> ((JSONArray) v).getJSONObject(0).containsKey(key))))).collect(Collectors.toList());
        // When rule variables come from more than one entry, only a warning is logged and
        // validateResult stays true, so the row passes.
        if (collects.size() > 1) {
            LOGGER.warn("DataRulePermValidator_validateOfCommonType() sheetName:{},index:{} warn:{},", billData.getSheetName(),
                    billData.getStartIndex(), ResManager.loadKDString("数据规则配置错误，控制字段不允许来自于多个单据体。", "DataRulePermValidator_1",
                            "hrmp-hies-import"));
        } else if (collects.size() == 1) {

            JSONArray entryJson = (JSONArray) collects.get(0);
            // Each entry row is fed into the same varValues map, overwriting the previous row's
            // values while keeping header values. The first row whose formula returns false fails
            // the whole bill row and stops the loop.
            for (int i = 0; i < entryJson.size(); i++) {
                entryJson.getJSONObject(i).entrySet().forEach(entry -> DataValidateServiceHelper.containsKey(entityId, vars, varValues, entry));
                LOGGER.info("DataRulePermValidator.validateOfCommonType(),vars:{},varValues:{}", vars, varValues);
                if (!(boolean) FormulaEngine.execExcelFormula(bosExpression.getExpr(), varValues)) {
                    LOGGER.info("DataRulePermValidator.validateOfCommonType(),dataJson:{}", entryJson.getJSONObject(i));
                    validateResult.set(false);
                    break;
                }
            }
        } else if (bosExpression.getExpr() != null && !(boolean) FormulaEngine.execExcelFormula(bosExpression.getExpr(), varValues)) {
            LOGGER.info("DataRulePermValidator.validateOfCommonType(),vars:{},varValues:{},dataJson:{}", vars, varValues, dataJson);
            validateResult.set(false);
        }

    }

    @ExcludeFromJacocoGeneratedReport
    private void hasF7BdPermit(ImportBillData billData, ImportLog importLog) {
        JSONObject allBaseDataJson = billData.getAllBaseDataJson();
        // A JSONObject is one base-data reference. A JSONArray holds several references, and every
        // item must be a JSONObject or the cast fails.
        for (Object basedata : allBaseDataJson.values()) {
            if (basedata instanceof JSONObject) {
                String errorF7BdKey = getErrorF7BdKey((JSONObject) basedata, billData);
                if (HRStringUtils.isNotEmpty(errorF7BdKey)) {
                    // A value filled from a template default has no cell of its own, so the error
                    // names the default's field and the record name instead of a cell index.
                    if (((JSONObject) basedata).containsKey("$isDefaultValue")) {
                        DataValidateServiceHelper.writeRowErrorLog(27,
                                importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(),
                                ((JSONObject) basedata).getString("$fieldNameOfDefaultValue"),
                                ((JSONObject) basedata).getString("name"));

                    } else {
                        String cellIndex = getCellIndex(errorF7BdKey,
                                billData.getMainEntityId());
                        writeF7BdPermitLog(billData, importLog, (JSONObject) basedata, cellIndex);
                    }
                }
            } else if (basedata instanceof JSONArray) {
                // Items of an array never take the default-value branch, so they are always
                // reported by cell.
                JSONArray jsonArray = (JSONArray) basedata;
                jsonArray.forEach(item -> {
                    String errorF7BdKey = getErrorF7BdKey((JSONObject) item, billData);
                    if (HRStringUtils.isNotEmpty(errorF7BdKey)) {
                        String cellIndex = getCellIndex(errorF7BdKey,
                                billData.getMainEntityId());
                        writeF7BdPermitLog(billData, importLog, (JSONObject) item, cellIndex);
                    }
                });
            }
        }

    }

    /**
     * Builds the permission error text: the cell, its column name and the lookup key describing
     * the rejected record. That key is built from the configured base-data display format, main
     * property names and any extended unique-value fields.
     */
    private void writeF7BdPermitLog(ImportBillData billData, ImportLog importLog, JSONObject basedata, String cellIndex) {
        String fieldKey = MethodUtil.getLevelOneKey(basedata.getString("$basedataFieldKey"));
        String entityNum = basedata.getString("$basedataBelongEntity");
        Map<String, Map<String, DynamicObject>> tplFieldConfig = getDataValidateParams()
                .getImportStart().getImportContext().getTplFieldConfig();
        String baseDataFormat = ImportUtil.getBaseDataFormat(entityNum, fieldKey, tplFieldConfig,
                getDataValidateParams()
                        .getImportStart().getImportContext().getExtF7Imptattrs());
        Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = getDataValidateParams()
                .getImportStart().getImportContext().getEntityBdFieldMainPropName();
        // Assumes entityBdFieldMainPropName already has an entry for entityNum; if it does not,
        // get returns null and the chained call throws NullPointerException.
        Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(entityNum).get(fieldKey);
        DataValidateServiceHelper.writeRowErrorLog(24,
                importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(),
                cellIndex, getCellName(cellIndex, billData.getMainEntityId()),
                getPutWhereKey(basedata, baseDataFormat, bdFieldMainPropName,
                        billData.getData().getJSONObject(entityNum), getExtF7UniqueVal(entityNum, fieldKey), getExtF7UniqueValFieldMap(entityNum, fieldKey)));
    }

    /**
     * Returns the full "$basedataFieldKey", not the level-one key, so getCellIndex can locate the
     * exact cell. It returns null when the record is allowed.
     */
    private String getErrorF7BdKey(JSONObject basedata, ImportBillData billData) {
        String fieldKey = MethodUtil.getLevelOneKey(basedata.getString("$basedataFieldKey"));
        BaseDataContainer baseDataContainer = getDataValidateParams().getBaseDataContainer();

        Set<Object> dataRulePermBasedata = baseDataContainer.getDataRulePermBasedata(billData.getMainEntityId(),
                basedata.getString("$basedataentity"), fieldKey);

        // A null permitted set means the field has no data-rule restriction. Otherwise the
        // record's "id" must be in the set; for example, an id of 1001 against the set {1000,
        // 1002} is rejected.
        if (dataRulePermBasedata != null && !dataRulePermBasedata.contains(basedata.get("id"))) {
            return basedata.getString("$basedataFieldKey");
        }
        return null;
    }

    /**
     * 删除模板验证
     */
    @ExcludeFromJacocoGeneratedReport
    private void validateOfDelType(DynamicObject existsEntityDy, BOSExpression bosExpression, AtomicBoolean validateResult, Set<String> vars, Map<String, Object> varValues) {
        // With no stored entity the check is skipped and validateResult stays true.
        if (existsEntityDy == null) {
            return;
        }

        List<String> varsTemp = Lists.newArrayListWithExpectedSize(vars.size());
        varsTemp.addAll(vars);
        //主实体属性
        vars.stream().filter(key -> existsEntityDy.containsProperty(key.split("\\.")[0])).forEach(key -> {
            varValues.put(key, existsEntityDy.get(key));
            varsTemp.remove(key);
        });
        // Fewer collected values than variables means some variables live in an entry. For
        // example, vars {"status","qty"} with only "status" on the header leaves varsTemp ["qty"].
        if (varValues.size() < vars.size()) {
            List<ICollectionProperty> collectionProperties = existsEntityDy.getDataEntityType().getProperties().getCollectionProperties(true);
            collectionProperties.stream().filter(prop -> prop instanceof EntryProp).forEach(prop -> {
                DynamicObjectCollection dynamicObjectCollection = existsEntityDy.getDynamicObjectCollection(prop.getName());
                // An entry is chosen when its first row has the first remaining variable's top
                // segment. Only that one key decides which entry the remaining variables are read
                // from.
                if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0 && dynamicObjectCollection.get(0).containsProperty(varsTemp.get(0).split("\\.")[0])) {
                    // 任一分录行不满足规则即校验失败
                    for (DynamicObject dy : dynamicObjectCollection) {
                        // Each row's entry values are written over the previous row's, while
                        // header values stay, so the formula sees one complete row at a time.
                        varsTemp.forEach(key -> {
                            varValues.put(key, dy.get(key));
                        });
                        if (!(boolean) FormulaEngine.execExcelFormula(bosExpression.getExpr(), varValues)) {
                            validateResult.set(false);
                            // This return leaves only the lambda for the current entry property.
                            // Later entry properties are still visited, but validateResult stays
                            // false once set.
                            return;
                        }
                    }
                }
            });
        } else {
            // All variables were found on the main entity, so the formula is evaluated exactly
            // once.
            if (!(boolean) FormulaEngine.execExcelFormula(bosExpression.getExpr(), varValues)) {
                validateResult.set(false);
            }
        }
    }

    /**
     * Returns the comma-separated unique-value fields configured for this entity and field, split
     * into an array. It returns null when no configuration exists for the entity.
     */
    private String[] getExtF7UniqueVal(String mainEntityNum, String fieldNum) {
        Map<String, Map<String, String>> f7UniqueValMap = getDataValidateParams().getF7ExtUniqueValMap();
        if (ObjectUtils.isNotEmpty(f7UniqueValMap)) {
            Map<String, String> entityMap = f7UniqueValMap.get(mainEntityNum);
            if (ObjectUtils.isNotEmpty(entityMap)) {
                return HRStringUtils.split(entityMap.get(fieldNum), true, new char[]{','});
            }
        }
        return null;
    }

    private Map<String, String> getExtF7UniqueValFieldMap(String mainEntityNum, String fieldNum) {
        // An empty local map is the fallback, so the method returns null rather than throwing when
        // nothing is configured.
        Map<String, Map<String, String>> f7ExtUniqueValFieldMap = Maps.newHashMapWithExpectedSize(0);
        Map<String, Map<String, Map<String, String>>> allF7ExtUniqueValFieldMap = getDataValidateParams().getF7ExtUniqueValFieldMap();
        if (!ObjectUtils.isEmpty(allF7ExtUniqueValFieldMap)) {
            // computeIfAbsent stores an empty map for an unknown entity in the shared parameter
            // map, so later lookups for that entity find an empty entry.
            f7ExtUniqueValFieldMap = allF7ExtUniqueValFieldMap.computeIfAbsent(mainEntityNum, val -> Maps.newHashMapWithExpectedSize(0));
        }
        return f7ExtUniqueValFieldMap.get(fieldNum);
    }
}
