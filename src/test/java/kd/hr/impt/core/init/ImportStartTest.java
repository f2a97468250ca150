/*
 * Tests ImportStart, which takes the parsed ImportBillData rows and compares them with stored
 * records. Per row it sets the operation type and primary key, fills blank numbers from code
 * rules, checks entry ids, and writes row errors to the context's import log. Each test builds a
 * fresh ImportContext. Its entityIdToUniqueValMap names the field used to match a row to a stored
 * record, and its plugins can change the filters and the loaded records. Rows without a match or
 * with several matches are collected on the ImportStart, and errors are read back through the tips
 * helper.
 */
package kd.hr.impt.core.init;

import static kd.hr.impt.example.ImportExample.ENTITY;
import static kd.hr.impt.example.ImportExample.newBill;
import static kd.hr.impt.example.ImportExample.newImportContext;
import static kd.hr.impt.example.ImportExample.newRecord;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.plugin.AfterLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.example.ImportExample;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ImportStartTest {
    @BeforeAll
    static void registerEntities() {
        ImportExample.registerEntities();
    }

    /**
     * Runs one ImportStart over the given bills in order and returns it, so a test can read
     * collections such as getNoAdaptBilldatas afterwards.
     */
    private static ImportStart start(ImportContext importContext, ImportBillData... billDatas) {
        ImportStart importStart = new ImportStart(importContext);
        importStart.start(Arrays.asList(billDatas));
        return importStart;
    }

    /**
     * Formats each row error as "index:tip". The index equals the row number given to newBill or,
     * for entry errors, the entry's $excelIndex.
     */
    private static List<String> tips(ImportContext importContext) {
        return importContext.getImportLog().getRowErrorLogs().stream()
                .map(errorLog -> errorLog.getIndex() + ":" + errorLog.getTip()).collect(Collectors.toList());
    }

    /**
     * Adds the id and number properties and registers the type. It also records the matching field
     * in the context, so ImportStart matches this entity on that field.
     */
    private static MainEntityType register(MainEntityType type, String uniqueVal, ImportContext importContext) {
        type.addProperties(new LongProp("id", "fid"), new TextProp("number", "fnumber"));
        EntityMetadataCache.register(type);
        importContext.getEntityIdToUniqueValMap().put(type.getName(), uniqueVal);
        return type;
    }

    @Test
    void simpleBillsAreMatchedByTheirUniqueKey() {
        // A001 exists with id 1, so that row becomes an update with pkId 1. A009 has no stored
        // match, so it becomes new and is the only row in noAdaptBilldatas.
        ImportBillData stored = newBill(3, ENTITY, "{'number':'A001'}");
        ImportBillData unknown = newBill(4, ENTITY, "{'number':'A009'}");
        ImportStart importStart = start(newImportContext(), stored, unknown);
        assertEquals("update", stored.getOpType());
        assertEquals(1L, stored.getPkId());
        assertEquals("new", unknown.getOpType());
        assertEquals(Collections.singleton(unknown), importStart.getNoAdaptBilldatas());

        String row = "{'org':{'number':'O2','name':'分部'},'name':{'zh_CN':'李四'},'gender':'女'}";
        DynamicObject fieldConfig = new DynamicObject(new DynamicObjectType("hies_tplfieldconfig", "t_tplfieldconfig"));
        // Each pair is a matching field and the imptattr format of the org column: org by number,
        // org by number_name, then name and gender with no format. Every case is expected to find
        // stored record 2. The single fieldConfig is reused, but it is reset before each run.
        for (String[] keyAndFormat : new String[][]{{"org", "number"}, {"org", "number_name"}, {"name", ""}, {"gender", ""}}) {
            ImportContext importContext = newImportContext();
            importContext.getEntityIdToUniqueValMap().put(ENTITY, keyAndFormat[0]);
            fieldConfig.set("imptattr", keyAndFormat[1]);
            importContext.getTplFieldConfig().put(ENTITY, Collections.singletonMap("org", fieldConfig));
            ImportBillData billData = newBill(3, ENTITY, row);
            start(importContext, billData);
            assertEquals(2L, billData.getPkId(), keyAndFormat[0]);
            assertEquals("update", billData.getOpType(), keyAndFormat[0]);
        }

        ImportContext deleteContext = newImportContext();
        // With the delete template on, every row gets opType delete, including A009, which has no
        // stored match. Only the matched row gets a pkId.
        deleteContext.setDeleteTemplate(true);
        stored = newBill(3, ENTITY, "{'number':'A001'}");
        unknown = newBill(4, ENTITY, "{'number':'A009'}");
        start(deleteContext, stored, unknown);
        assertEquals("delete", stored.getOpType());
        assertEquals(1L, stored.getPkId());
        assertEquals("delete", unknown.getOpType());
    }

    @Test
    void compositeBillsAreMatchedPerEntity() {
        ImportContext importContext = newImportContext();
        MainEntityType education = register(new MainEntityType("hies_education", "t_education", "hr"), "number", importContext);
        BusinessDataServiceHelper.save(newRecord(education, "id", 501L, "number", "ED1"));
        ImportBillData billData = newBill(3, ENTITY, "{'number':'A001'}");
        // The second entity's rows are a JSON array under the entity name, and each element is
        // matched on its own. ED1 finds id 501 and becomes an update. ED9 becomes new and gets no
        // $itemId.
        billData.getData().put("hies_education", JSON.parseArray("[{'number':'ED1'},{'number':'ED9'}]"));
        start(importContext, billData);
        assertEquals("update", billData.getOpType());
        assertEquals(1L, billData.getPkId());
        // The matched id is also written into the main entity's JSON, and no $groupId key is added
        // at the top level.
        assertEquals(1L, billData.getData().getJSONObject(ENTITY).get("id"));
        JSONArray educations = billData.getData().getJSONArray("hies_education");
        assertEquals("update", educations.getJSONObject(0).get("$opType"));
        assertEquals(501L, educations.getJSONObject(0).get("id"));
        assertEquals("new", educations.getJSONObject(1).get("$opType"));
        assertFalse(educations.getJSONObject(1).containsKey("$itemId"));
        assertFalse(billData.getData().containsKey("$groupId"));
    }

    @Test
    void repeatedBillsAndRepeatedStoredRecords() {
        ImportContext importContext = newImportContext();
        ImportBillData first = newBill(3, ENTITY, "{'number':'A001'}");
        ImportBillData second = newBill(4, ENTITY, "{'number':'A001'}");
        // Both rows match record 1. The later row, index 4, is cancelled as a repeat of row 3,
        // because one record cannot be updated twice in one import.
        start(importContext, first, second);
        assertEquals(Arrays.asList(1L, 1L), Arrays.asList(first.getPkId(), second.getPkId()));
        assertEquals(Collections.singletonList("4:已取消该条数据入库。原因:更新场景下不能重复更新，与源文件第3行数据重复，请检查。"),
                tips(importContext));

        MainEntityType employee = EntityMetadataCache.getDataEntityType(ENTITY);
        // Two stored records share A031, so a row with that number cannot pick one. It is
        // collected in getDbRepeatBilldatas instead.
        BusinessDataServiceHelper.save(newRecord(employee, "id", 31L, "number", "A031"),
                newRecord(employee, "id", 32L, "number", "A031"));
        ImportBillData repeated = newBill(3, ENTITY, "{'number':'A031'}");
        ImportStart importStart = start(newImportContext(), repeated);
        assertEquals(Collections.singleton(repeated), importStart.getDbRepeatBilldatas());
    }

    @Test
    void blankNumbersComeFromTheCodeRule() {
        // A row with no number, or with no fields at all, gets a number from the code rule shaped
        // as E plus four digits. Numbers are handed out in row order, so the second is one higher
        // than the first, and both rows become new.
        ImportBillData first = newBill(3, ENTITY, "{'name':{'zh_CN':'王五'}}");
        ImportBillData second = newBill(4, ENTITY, "{}");
        start(newImportContext(), first, second);
        String firstNumber = first.getData().getJSONObject(ENTITY).getString("number");
        String secondNumber = second.getData().getJSONObject(ENTITY).getString("number");
        assertTrue(firstNumber.matches("E\\d{4}") && secondNumber.matches("E\\d{4}"), firstNumber + secondNumber);
        assertEquals(Integer.parseInt(firstNumber.substring(1)) + 1, Integer.parseInt(secondNumber.substring(1)));
        assertEquals(Arrays.asList("new", "new"), Arrays.asList(first.getOpType(), second.getOpType()));

        CodeRuleCache.addCodeRule(new CodeRuleInfo("hies_contract", "C"));
        ImportBillData employee = newBill(3, ENTITY, "{}");
        ImportBillData contract = newBill(4, "hies_contract", "{'billno':' '}");
        // The map names billno as the number field of hies_contract. A billno of a single space
        // counts as blank and is filled from the "C" rule as C0001. The example entity is absent
        // from the map but still gets its E number.
        ImportServiceHelper.setRuleNumber(Arrays.asList(employee, contract), Collections.singletonMap("hies_contract", "billno"));
        assertTrue(employee.getData().getJSONObject(ENTITY).getString("number").startsWith("E"));
        assertEquals("C0001", contract.getData().getJSONObject("hies_contract").getString("billno"));
    }

    @Test
    void entryIdsAreChecked() {
        ImportContext importContext = newImportContext();
        // The bill matches A001. Its entries are checked by entry_id: a missing id (row 3), id
        // 102, and the non-numeric "x" are rejected, while 101 passes. Each error carries the
        // entry's $excelIndex, not the bill's index.
        start(importContext, newBill(3, ENTITY, "{'number':'A001','entry':[{'$excelIndex':3},"
                + "{'entry_id':101L,'$excelIndex':4},{'entry_id':102L,'$excelIndex':5},{'entry_id':'x','$excelIndex':6}]}"));
        assertEquals(Arrays.asList("3:已取消该条数据入库。原因:分录id为空或不属于该数据，请检查。",
                "5:已取消该条数据入库。原因:分录id为空或不属于该数据，请检查。",
                "6:已取消该条数据入库。原因:分录id为空或不属于该数据，请检查。"), tips(importContext));

        ImportContext treeContext = newImportContext();
        MainEntityType tree = register(new MainEntityType("hies_org_tree", "t_org_tree", "hr"), "number", treeContext);
        tree.addProperties(new TreeEntryProp("treeentry", new TreeEntryType("treeentry", "t_org_treeentry")));
        // The tree entry table is created by hand with a single fentryid column and one stored id,
        // 701. This gives the existence check something to find.
        DB.execute(new DBRoute("hr"), "create table t_org_treeentry (fentryid bigint)");
        DB.execute(new DBRoute("hr"), "insert into t_org_treeentry values (?)", 701L);
        // Id 702 appears in two bills, so the second one (row 5) is logged as a repeat of row 4.
        // Id 701 is already in the table, so row 3 is logged. The expected log puts the repeat
        // error before the database error.
        start(treeContext, newBill(3, "hies_org_tree", "{'number':'T1','treeentry':[{'treeentry_id':701L,'$excelIndex':3},"
                + "{'treeentry_id':702L,'$excelIndex':4}]}"),
                newBill(5, "hies_org_tree", "{'number':'T2','treeentry':[{'treeentry_id':702L,'$excelIndex':5}]}"));
        assertEquals(Arrays.asList("5:已取消该条数据入库。原因:分录id“702”与源文件第4行数据重复，请检查。",
                "3:已取消该条数据入库。原因:分录id“701”在数据库中已存在，请检查。"), tips(treeContext));
    }

    @Test
    void pluginsChangeTheFiltersAndTheLoadedRecords() {
        ImportContext importContext = newImportContext();
        importContext.getPlugins().add(new HRImportPlugin() {
            @Override
            public void beforeLoadEntity(BeforeLoadEntityEventArgs args) {
                // This adds a gender condition in place to the second filter of the list, the one
                // with index 1, before records are loaded.
                args.getqFilters().get(1).and(new QFilter("gender", "=", "2"));
            }

            @Override
            public void afterLoadEntity(AfterLoadEntityEventArgs args) {
                // Drops record 1 from the first loaded array. A001 then finds no match and becomes
                // new, while A002 still matches id 2.
                args.setListDys(Collections.singletonList(Arrays.stream(args.getListDys().get(0))
                        .filter(dy -> dy.getLong("id") != 1L).toArray(DynamicObject[]::new)));
            }
        });
        ImportBillData first = newBill(3, ENTITY, "{'number':'A001'}");
        ImportBillData second = newBill(4, ENTITY, "{'number':'A002'}");
        start(importContext, first, second);
        assertEquals("new", first.getOpType());
        assertEquals("update", second.getOpType());
        assertEquals(2L, second.getPkId());
    }

    @Test
    void billStatusAndCurrentVersions() {
        ImportContext importContext = newImportContext();
        MainEntityType bill = register(new BillEntityType("hies_leave", "t_leave", "hr"), "number", importContext);
        bill.addProperties(new TextProp("billstatus", "fbillstatus"));
        // Stored bill statuses are A for L1, C for L2 and F for L3. L1 updates without error. L2
        // is marked update but row 4 is cancelled because it is not in the saved state. L3 is
        // treated as new, and L4 has no stored record.
        BusinessDataServiceHelper.save(newRecord(bill, "id", 801L, "number", "L1", "billstatus", "A"),
                newRecord(bill, "id", 802L, "number", "L2", "billstatus", "C"),
                newRecord(bill, "id", 803L, "number", "L3", "billstatus", "F"));
        ImportBillData saved = newBill(3, "hies_leave", "{'number':'L1'}");
        ImportBillData audited = newBill(4, "hies_leave", "{'number':'L2'}");
        ImportBillData discarded = newBill(5, "hies_leave", "{'number':'L3'}");
        start(importContext, saved, audited, discarded, newBill(6, "hies_leave", "{'number':'L4'}"));
        assertEquals(Arrays.asList("update", "update", "new"),
                Arrays.asList(saved.getOpType(), audited.getOpType(), discarded.getOpType()));
        assertEquals(Collections.singletonList("4:已取消该条数据入库。原因:数据库中的单据不是暂存状态，不能更新，请检查。"),
                tips(importContext));

        ImportContext hisContext = newImportContext();
        MainEntityType his = register(new MainEntityType("hies_position", "t_position", "hr"), "number", hisContext);
        his.addProperties(new TextProp("iscurrentversion", "fiscurrentversion"));
        HisCommonService.getInstance().setEntityInhRelation("hies_position", EnumEntityTpl.LINETIMESEQ_TPL.getNumber());
        // Two stored P1 versions exist, and only 902 has iscurrentversion "1". With the history
        // relation set, matching picks 902 and does not treat the pair as a database repeat.
        BusinessDataServiceHelper.save(newRecord(his, "id", 901L, "number", "P1", "iscurrentversion", "0"),
                newRecord(his, "id", 902L, "number", "P1", "iscurrentversion", "1"));
        ImportBillData position = newBill(3, "hies_position", "{'number':'P1'}");
        ImportStart importStart = start(hisContext, position);
        assertEquals(902L, position.getPkId());
        assertTrue(importStart.getDbRepeatBilldatas().isEmpty());
    }
}
