/*
 * Tests the data rule permission check as it runs inside ImportStart. Scripted rules are granted
 * to user 1 on the example entity per permission item: add for new rows, modify for updates and
 * delete for the delete template. Each row that breaks its rule is cancelled with a fixed tip, and
 * run reads back every tip as "index:tip". Base data values are also checked against the import
 * rule of their field, and the error names the column or the default value.
 */
package kd.hr.impt.core.validate;

import static kd.hr.impt.example.ImportExample.ENTITY;
import static kd.hr.impt.example.ImportExample.newBill;
import static kd.hr.impt.example.ImportExample.newImportContext;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.core.init.ImportContext;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.example.ImportExample;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataRulePermValidatorTest {
    /**
     * The fixed cancellation tip shared by the row-rule cases. Each expected entry is the row
     * index, a colon and this text.
     */
    private static final String RULE_BROKEN = "已取消该条数据入库。原因:数据不满足数据规则权限，请检查。";

    @BeforeAll
    static void registerEntities() {
        ImportExample.registerEntities();
    }

    private static List<String> run(ImportContext importContext, ImportBillData... billDatas) {
        new ImportStart(importContext).start(Arrays.asList(billDatas));
        return importContext.getImportLog().getRowErrorLogs().stream()
                .map(errorLog -> errorLog.getIndex() + ":" + errorLog.getTip()).collect(Collectors.toList());
    }

    /**
     * Grants the script for the given permission item before running, so it applies to every bill
     * in that run.
     */
    private static List<String> runWithRule(String permItem, String script, ImportBillData... billDatas) {
        PermissionServiceHelper.grantDataRule(1L, ENTITY, permItem, script);
        return run(newImportContext(), billDatas);
    }

    @Test
    void rowRulesOfHeaderAndEntryFields() {
        // A001 and A002 are stored rows, so they are checked as updates under the modify rule. Row
        // 4 has org O2 and fails.
        assertEquals(Collections.singletonList("4:" + RULE_BROKEN), runWithRule("modify", "org.number = 'O1' and gender = '男'",
                newBill(3, ENTITY, "{'number':'A001','org':{'number':'O1'},'gender':'男'}"),
                newBill(4, ENTITY, "{'number':'A002','org':{'number':'O2'},'gender':'男'}")));
        // Both numbers are new, so the add rule applies. The job condition is tested on the entry
        // rows, and one entry with 司机 is enough to cancel row 4.
        assertEquals(Collections.singletonList("4:" + RULE_BROKEN), runWithRule("add", "org.number = 'O1' and job != '司机'",
                newBill(3, ENTITY, "{'number':'A008','org':{'number':'O1'},'entry':[{'job':'工程师'},{'job':'经理'}]}"),
                newBill(4, ENTITY, "{'number':'A009','org':{'number':'O1'},'entry':[{'job':'工程师'},{'job':'司机'}]}")));
        // The explicit $opType new sends A001 through the add rule even though it is stored. The
        // condition 1!=1 fails every row.
        assertEquals(Collections.singletonList("3:" + RULE_BROKEN), runWithRule("add", "1!=1",
                newBill(3, ENTITY, "{'number':'A001','org':{'number':'O1'},'gender':'男','$opType':'new'}")));
        // A null script, an always-true one and a malformed one all let the row pass, so the log
        // stays empty.
        for (String passing : new String[]{null, "1=1", "org.number = = 'O1' )"}) {
            assertEquals(Collections.emptyList(), runWithRule("add", passing, newBill(3, ENTITY, "{'number':'A009'}")), passing);
        }
    }

    @Test
    void deleteTemplateTriesTheRuleOnTheStoredRecord() {
        // Under the delete template, the rule is tried on the stored record. Row 4 (A002) fails,
        // row 3 passes, and row 5 (A009), which has no stored record, is not logged.
        PermissionServiceHelper.grantDataRule(1L, ENTITY, "delete", "org.number = 'O1' and job = '工程师'");
        ImportContext importContext = newImportContext();
        importContext.setDeleteTemplate(true);
        assertEquals(Collections.singletonList("4:已取消该条数据入库。原因:待删除的数据不满足数据规则权限，请检查。"),
                run(importContext, newBill(3, ENTITY, "{'number':'A001'}"), newBill(4, ENTITY, "{'number':'A002'}"),
                        newBill(5, ENTITY, "{'number':'A009'}")));
    }

    @Test
    void baseDataOutsideTheFieldRuleIsRejected() {
        // Granting always-true add and modify rules keeps row rules from failing, so only the org
        // property rule, number = O1, decides the results.
        PermissionServiceHelper.grantDataRule(1L, ENTITY, "add", "1=1");
        PermissionServiceHelper.grantDataRule(1L, ENTITY, "modify", "1=1");
        PermissionServiceHelper.grantBdPropRule(1L, ENTITY, "org", "import", new QFilter("number", "=", "O1"));
        ImportContext importContext = newImportContext();
        DynamicObject fieldConfig = new DynamicObject(new DynamicObjectType("hies_tplfieldconfig", "t_tplfieldconfig"));
        fieldConfig.set("imptattr", "number");
        importContext.getTplFieldConfig().put(ENTITY, Collections.singletonMap("org", fieldConfig));
        importContext.getEntityBdFieldMainPropName().put(ENTITY,
                Collections.singletonMap("org", Collections.singletonMap("number", "number")));
        // Gender is set as an extra unique field for the org reference. The failing value is then
        // reported as number and gender joined by a comma, such as "O2,男".
        importContext.getF7ExtUniqueValMap().put(ENTITY, Collections.singletonMap("org", "gender"));
        // Column order is kept, which puts org.number second. That position is the "第2列" in the
        // expected tips.
        LinkedHashMap<String, String> columns = new LinkedHashMap<>();
        columns.put("number", "工号");
        columns.put("org.number", "组织");
        importContext.getTplColumns().put(ENTITY, columns);
        String ref = "'$basedataFieldKey':'org.number','$basedataBelongEntity':'hies_employee','$basedataentity':'bos_org'";
        ImportBillData single = newBill(3, ENTITY, "{'number':'A001','gender':'男'}");
        // Org O2 is outside the number = O1 rule, so row 3 is cancelled with its column and value.
        single.setAllBaseDataJson(JSON.parseObject("{'org':{'id':12L,'number':'O2'," + ref + "}}"));
        ImportBillData byDefault = newBill(4, ENTITY, "{'number':'A002'}");
        // A value flagged as a default is reported by field name and default name, not by column.
        byDefault.setAllBaseDataJson(JSON.parseObject("{'org':{'id':12L,'name':'分部','$isDefaultValue':true,"
                + "'$fieldNameOfDefaultValue':'组织'," + ref + "}}"));
        ImportBillData multiple = newBill(5, ENTITY, "{'number':'A009','gender':'女'}");
        // A multi-value list is checked per element. O1 passes but O2 fails, so row 5 is
        // cancelled.
        multiple.setAllBaseDataJson(JSON.parseObject("{'orgs':[{'id':11L,'number':'O1'," + ref + "},{'id':12L,'number':'O2',"
                + ref + "}]}"));
        assertEquals(Arrays.asList("3:已取消该条数据入库。原因:第2列“组织”的值“O2,男”没有数据规则权限，请检查。",
                "4:已取消该条数据入库。原因:字段“组织”的默认值“分部”没有数据规则权限，请检查。",
                "5:已取消该条数据入库。原因:第2列“组织”的值“O2,女”没有数据规则权限，请检查。"),
                run(importContext, single, byDefault, multiple));
    }
}
