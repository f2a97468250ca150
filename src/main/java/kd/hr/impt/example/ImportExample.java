/*
 * Runs a small end-to-end import. It registers an org type and an employee type, saves two orgs
 * and two employees, and grants user 1 the modify rule "org.number = 'O1'". It then builds a
 * context that matches employees by number and starts the import on three one-row bills: an
 * existing number in O1, an existing number in O2, and a row with no number. Finally it prints
 * each bill's outcome and every row error.
 */
package kd.hr.impt.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.core.init.ImportContext;
import kd.hr.impt.core.init.ImportStart;

/**
 * 导入示例：先做宿主的部分(注册实体类型、保存已有数据、读出表格的单据)，再运行导入
 */
public class ImportExample {
    public static final String ENTITY = "hies_employee";
    public static final String ORG = "bos_org";

    public static void main(String[] args) {
        // Must run first: it sets current user 1, which the permission lookups read, and registers
        // the entity types used below.
        registerEntities();
        // 当前用户只能更新组织O1的数据
        PermissionServiceHelper.grantDataRule(1L, ENTITY, "modify", "org.number = 'O1'");
        // The granted rule compares org.number with 'O1'; among the bills below, row 3 carries O1
        // and row 4 carries O2.
        ImportContext importContext = newImportContext();
        List<ImportBillData> billDataList = Arrays.asList(
                newBill(3, ENTITY, "{'number':'A001','name':{'zh_CN':'张三'},'org':{'id':11L,'number':'O1'},'gender':'男'}"),
                newBill(4, ENTITY, "{'number':'A002','name':{'zh_CN':'李四'},'org':{'id':12L,'number':'O2'},'gender':'女'}"),
                newBill(5, ENTITY, "{'name':{'zh_CN':'王五'},'org':{'id':11L,'number':'O1'},'gender':'男'}"));
        // Each bill's data has only the employee key, so start() takes the simple analysis path.
        new ImportStart(importContext).start(billDataList);
        // opType and pkId are whatever start() left on each bill, and the number printed is
        // whatever the bill's data holds after start(), or null if it has none.
        billDataList.forEach(billData -> System.out.printf("第%d行: %s %s %s%n", billData.getStartIndex(),
                billData.getOpType(), billData.getPkId(), billData.getData().getJSONObject(ENTITY).get("number")));
        importContext.getImportLog().getRowErrorLogs()
                .forEach(errorLog -> System.out.printf("%s 第%d行: %s%n", errorLog.getSheetName(), errorLog.getIndex(),
                        errorLog.getTip()));
    }

    /**
     * 注册组织和员工的实体类型、员工的编码规则，并保存已有的组织和员工
     */
    public static void registerEntities() {
        // The same user id that grantDataRule targets and that DataValidateParams reads through
        // RequestContext.
        RequestContext.get().setCurrUserId(1L);
        BasedataEntityType org = new BasedataEntityType(ORG, "t_org", "sys");
        org.addProperties(new LongProp("id", "fid"), new TextProp("number", "fnumber"),
                new MuliLangTextProp("name", "fname"), new TextProp("enable", "fenable"));
        EntityMetadataCache.register(org);
        EntryType entry = new EntryType("entry", "t_employee_entry");
        entry.addProperties(new LongProp("id", "fentryid"), new TextProp("job", "fjob"));
        BasedataEntityType employee = new BasedataEntityType(ENTITY, "t_employee", "hr");
        // Besides scalar fields, the employee has an org reference, a gender combo whose stored
        // values are "1" and "2", and an entry collection of jobs; the bills give gender by its
        // display text instead.
        employee.addProperties(new LongProp("id", "fid"), new TextProp("number", "fnumber"),
                new MuliLangTextProp("name", "fname"), new OrgProp("org", "forgid", org),
                new ComboProp("gender", "fgender", new ValueMapItem("1", new LocaleString("男")),
                        new ValueMapItem("2", new LocaleString("女"))),
                new EntryProp("entry", entry));
        EntityMetadataCache.register(employee);
        CodeRuleCache.addCodeRule(new CodeRuleInfo(ENTITY, "E"));
        DynamicObject org1 = newRecord(org, "id", 11L, "number", "O1", "name", new LocaleString("总部"), "enable", "1");
        DynamicObject org2 = newRecord(org, "id", 12L, "number", "O2", "name", new LocaleString("分部"), "enable", "1");
        BusinessDataServiceHelper.save(org1, org2);
        // Employee A001 belongs to O1 and A002 to O2, each with one entry row; these are the
        // existing records whose numbers the bills on rows 3 and 4 carry.
        DynamicObject zhang = newRecord(employee, "id", 1L, "number", "A001", "name", new LocaleString("张三"),
                "org", org1, "gender", "1");
        zhang.getDynamicObjectCollection("entry").add(newRecord(entry, "id", 101L, "job", "工程师"));
        DynamicObject li = newRecord(employee, "id", 2L, "number", "A002", "name", new LocaleString("李四"),
                "org", org2, "gender", "2");
        li.getDynamicObjectCollection("entry").add(newRecord(entry, "id", 102L, "job", "司机"));
        BusinessDataServiceHelper.save(zhang, li);
    }

    /**
     * 员工导入的上下文：按编号匹配已有数据
     */
    public static ImportContext newImportContext() {
        ImportContext importContext = new ImportContext();
        importContext.setAppId("hies");
        importContext.setPermItemId("import");
        // "number" is the only unique field, so DataValidateParams makes [number] the employee's
        // unique key. deleteTemplate stays false, so opTypes are not forced to delete.
        importContext.getEntityIdToUniqueValMap().put(ENTITY, "number");
        importContext.getEntityToNumberKey().put(ENTITY, "number");
        return importContext;
    }

    /**
     * 表格中一行的单据
     */
    public static ImportBillData newBill(int index, String entityId, String json) {
        ImportBillData billData = new ImportBillData();
        billData.setMainEntityId(entityId);
        billData.setSheetName("sheet1");
        // Start and end are the same row, so each bill spans exactly one sheet row.
        billData.setStartIndex(index);
        billData.setEndIndex(index);
        JSONObject data = new JSONObject();
        // The data holds one entry keyed by the entity id, which keeps getData().size() at 1.
        data.put(entityId, JSON.parseObject(json));
        billData.setData(data);
        return billData;
    }

    /**
     * 宿主的一条记录
     */
    public static DynamicObject newRecord(DynamicObjectType type, Object... nameValues) {
        DynamicObject record = new DynamicObject(type);
        // Arguments come in name, value pairs, and each name must be a String; an odd count fails
        // with ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < nameValues.length; i += 2) {
            record.set((String) nameValues[i], nameValues[i + 1]);
        }
        return record;
    }
}
