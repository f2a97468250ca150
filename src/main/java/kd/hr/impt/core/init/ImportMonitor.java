/*
 * Records the timing of exists checks by writing the key, the elapsed milliseconds and whether the
 * result came from cache to the info log; it keeps no state.
 */
package kd.hr.impt.core.init;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 导入监控：记录各项校验的耗时
 */
public class ImportMonitor {
    private static final Log LOGGER = LogFactory.getLog(ImportMonitor.class);

    public void addExistsValidatorStat(String key, long millis, boolean fromCache) {
        LOGGER.info("ImportMonitor.addExistsValidatorStat(),key:{},millis:{},fromCache:{}", key, millis, fromCache);
    }
}
