/*
 * Event arguments passed to afterLoadEntity. listDys stays null until it is set, and a plugin may
 * read the loaded record arrays or replace the list through the setter.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.core.init.ImportContext;

/**
 * 加载已存在数据后的事件参数：插件可修改加载的数据
 */
public class AfterLoadEntityEventArgs extends ImportPluginEventArgs {
    private List<DynamicObject[]> listDys;

    public AfterLoadEntityEventArgs(ImportContext importContext) {
        super(importContext);
    }

    public List<DynamicObject[]> getListDys() {
        return listDys;
    }

    public void setListDys(List<DynamicObject[]> listDys) {
        this.listDys = listDys;
    }
}
