/*
 * Immutable record of one error: the sheet, the row range, the reported row, the already-formatted
 * message, and the log it belongs to.
 */
package kd.hr.impt.common.dto;

/**
 * 导入数据的行错误
 */
public class ImportRowErrorLog {
    private final String sheetName;
    private final int startIndex;
    private final int endIndex;
    private final int index;
    private final String tip;
    /**
     * 错误写入的导入日志
     */
    private final ImportLog importLog;

    public ImportRowErrorLog(String sheetName, int startIndex, int endIndex, int index, String tip, ImportLog importLog) {
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.index = index;
        this.tip = tip;
        // ImportStart.writeRowErrorLog adds the error to this log rather than to the context's
        // log, so an error built with another log ends up there.
        this.importLog = importLog;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getIndex() {
        return index;
    }

    public String getTip() {
        return tip;
    }

    public ImportLog getImportLog() {
        return importLog;
    }
}
