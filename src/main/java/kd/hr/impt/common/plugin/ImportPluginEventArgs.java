/*
 * Base of all event arguments. Every event carries the import context, fixed at construction, and
 * a list of bills that stays null until the caller sets it.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.core.init.ImportContext;

/**
 * 导入插件事件参数
 */
public class ImportPluginEventArgs {
    private final ImportContext importContext;
    private List<ImportBillData> billDatas;

    public ImportPluginEventArgs(ImportContext importContext) {
        this.importContext = importContext;
    }

    public ImportContext getImportContext() {
        return importContext;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public void setBillDatas(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }
}
