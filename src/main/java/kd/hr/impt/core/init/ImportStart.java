/*
 * Runs the import analysis and the data-rule check over a list of bills. start() first forces
 * deletes for a delete template and builds one DataValidateParams bound to this object. It then
 * sends the bills to the compose or the simple analysis, which fills the no-adapt and db-repeat
 * sets and returns the existing records by key. Those records go into the params' container, and
 * DataRulePermValidator then runs and writes to the context's log.
 */
package kd.hr.impt.core.init;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.core.validate.DataRulePermValidator;
import kd.hr.impt.core.validate.dto.DataValidateParams;

/**
 * 导入启动：分析表格单据的新增、更新或删除，并校验数据规则权限
 */
public class ImportStart {
    private final ImportContext importContext;
    private final ImportMonitor monitor = new ImportMonitor();
    /**
     * 没有适配原始数据的单据
     */
    private final Set<ImportBillData> noAdaptBilldatas = new HashSet<>();
    /**
     * 数据库中重复的单据
     */
    private final Set<ImportBillData> dbRepeatBilldatas = new HashSet<>();

    public ImportStart(ImportContext importContext) {
        this.importContext = importContext;
    }

    /**
     * 导入表格的单据：一条单据含多个实体时按组合数据分析，否则按简单数据分析
     *
     * @param billDataList 表格的单据
     */
    public void start(List<ImportBillData> billDataList) {
        if (importContext.isDeleteTemplate()) {
            billDataList.forEach(billData -> billData.setOpType("delete"));
        }
        DataValidateParams dataValidateParams = new DataValidateParams(this);
        // A single bill with more than one entity key sends the whole list to the compose
        // analysis. When every bill holds only its main entity, as in ImportExample, the simple
        // analysis is used.
        Map<Object, DynamicObject> existsDysMap = billDataList.stream().anyMatch(billData -> billData.getData().size() > 1)
                ? ImportServiceHelper.analysisComposeDataNewOrUpdate(billDataList, importContext.getTplFieldConfig(),
                noAdaptBilldatas, dbRepeatBilldatas, dataValidateParams, importContext.getFormatFailedRowIndex())
                : ImportServiceHelper.analysisSimpleDataNewOrUpdate(billDataList, importContext.getTplFieldConfig(),
                noAdaptBilldatas, dbRepeatBilldatas, dataValidateParams, importContext.getFormatFailedRowIndex());
        // Set before validation, so the params handed to the validator already hold the loaded
        // records.
        dataValidateParams.getBaseDataContainer().setExistsEntityDyMap(existsDysMap);
        DataRulePermValidator validator = new DataRulePermValidator();
        validator.setDataValidateParams(dataValidateParams);
        validator.setEnable(true);
        validator.validate(billDataList, importContext.getImportLog());
    }

    public ImportContext getImportContext() {
        return importContext;
    }

    public ImportMonitor getMonitor() {
        return monitor;
    }

    /**
     * ImportBillData does not override equals or hashCode, so these sets hold bills by identity.
     */
    public Set<ImportBillData> getNoAdaptBilldatas() {
        return noAdaptBilldatas;
    }

    public Set<ImportBillData> getDbRepeatBilldatas() {
        return dbRepeatBilldatas;
    }

    public void writeRowErrorLog(ImportRowErrorLog rowErrorLog) {
        rowErrorLog.getImportLog().addRowErrorLog(rowErrorLog);
    }
}
