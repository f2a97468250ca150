/*
 * Dispatches an import event by reflection, calling the HRImportPlugin method named by the event
 * on each of the context's plugins in list order.
 */
package kd.hr.impt.common.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.hr.impt.core.init.ImportStart;

/**
 * 导入插件引擎
 */
public class HRImpPluginEngine {
    /**
     * 在导入的每个插件上触发事件
     *
     * @param importStart 导入
     * @param event       事件，即插件的方法名
     * @param args        事件参数
     */
    public static void fireImptPluginEvent(ImportStart importStart, String event, ImportPluginEventArgs args) {
        try {
            // The lookup uses the runtime class of args, so the event must name a method whose
            // parameter type is exactly that class. Otherwise the NoSuchMethodException is
            // rethrown as an IllegalArgumentException carrying the event name.
            Method method = HRImportPlugin.class.getMethod(event, args.getClass());
            for (HRImportPlugin plugin : importStart.getImportContext().getPlugins()) {
                method.invoke(plugin, args);
            }
        } catch (InvocationTargetException e) {
            // A plugin's exception ends the loop, so later plugins are not called, and its cause
            // is rethrown unwrapped.
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(event, e);
        }
    }
}
