package kd.hr.impt.core.init;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 导入监控：各项校验的耗时统计
 */
public class ImportMonitor {
    private static final Log LOGGER = LogFactory.getLog(ImportMonitor.class);

    /**
     * key=统计项，value=累计耗时(毫秒)
     */
    private final Map<String, Long> existsValidatorStats = new ConcurrentHashMap<>();

    public void addExistsValidatorStat(String key, long millis, boolean fromCache) {
        existsValidatorStats.merge(key, millis, Long::sum);
        LOGGER.info("ImportMonitor.addExistsValidatorStat(),key:{},millis:{},fromCache:{}", key, millis, fromCache);
    }
}
