/*
 * Event arguments passed to beforeLoadEntity. They carry two separate filter lists: unique-value
 * conditions for each bill, and conditions shared by all bills. Both start null, and a plugin
 * changes the query by editing the lists or setting new ones.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.impt.core.init.ImportContext;

/**
 * 加载已存在数据前的事件参数：插件可修改查询条件
 */
public class BeforeLoadEntityEventArgs extends ImportPluginEventArgs {
    /**
     * 每条单据唯一值的查询条件
     */
    private List<QFilter> qFilters;
    /**
     * 通用的查询条件
     */
    private List<QFilter> commonFilters;

    public BeforeLoadEntityEventArgs(ImportContext importContext) {
        super(importContext);
    }

    public List<QFilter> getqFilters() {
        return qFilters;
    }

    public void setqFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getCommonFilters() {
        return commonFilters;
    }

    public void setCommonFilters(List<QFilter> commonFilters) {
        this.commonFilters = commonFilters;
    }
}
