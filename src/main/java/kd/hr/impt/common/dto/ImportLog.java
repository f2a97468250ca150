/*
 * Collects the row errors of one import. Additions are synchronized, but getRowErrorLogs returns
 * the live list, so read it only after all writers have finished.
 */
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * 导入日志：记录导入数据的行错误
 */
public class ImportLog {
    private final List<ImportRowErrorLog> rowErrorLogs = new ArrayList<>();

    public synchronized void addRowErrorLog(ImportRowErrorLog rowErrorLog) {
        rowErrorLogs.add(rowErrorLog);
    }

    public List<ImportRowErrorLog> getRowErrorLogs() {
        return rowErrorLogs;
    }
}
