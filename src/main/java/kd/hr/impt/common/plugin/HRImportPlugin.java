/*
 * Each event is a default no-op method, so a plugin overrides only what it needs; the method names
 * are the event strings that HRImpPluginEngine looks up.
 */
package kd.hr.impt.common.plugin;

/**
 * 导入插件：导入的事件，按需实现
 */
public interface HRImportPlugin {
    default void beforeLoadEntity(BeforeLoadEntityEventArgs args) {
    }

    default void afterLoadEntity(AfterLoadEntityEventArgs args) {
    }
}
