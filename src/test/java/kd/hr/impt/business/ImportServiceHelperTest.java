/*
 * Tests the static helpers of ImportServiceHelper: default filters for referenced base data and
 * bills, metadata checks, country lookups, value extraction from JSON rows, record loading, and
 * organisation and permission queries. The @BeforeAll step registers the shared example entities
 * and saves labor relation status records before any test runs. Each test then registers the extra
 * entity types it needs through the register helper. Filters are compared by their toString, so
 * the order of the conditions and their exact text are both part of what is checked.
 */
package kd.hr.impt.business;

import static kd.hr.impt.example.ImportExample.ENTITY;
import static kd.hr.impt.example.ImportExample.newRecord;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.ext.hr.entity.property.HisModelBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.impt.core.validate.dto.DistinctionWrapping;
import kd.hr.impt.example.ImportExample;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ImportServiceHelperTest {
    /**
     * Each given name becomes a TextProp whose field name is the name with an "f" prefix, so
     * "number" is stored as "fnumber". The type is registered in EntityMetadataCache only after
     * all properties are added, so lookups by name see the complete type.
     */
    private static MainEntityType register(MainEntityType type, String... textProps) {
        for (String textProp : textProps) {
            type.addProperties(new TextProp(textProp, "f" + textProp));
        }
        EntityMetadataCache.register(type);
        return type;
    }

    @BeforeAll
    static void registerEntities() {
        ImportExample.registerEntities();
        // 劳动关系状态在 ImportServiceHelper 加载时读取
        MainEntityType status = register(new BasedataEntityType("hbss_laborrelstatus", "t_laborrelstatus", "hr"),
                "id", "labrelstatusprd", "enable");
        // Only record 71 has both labrelstatusprd "1" and enable "1". Record 72 is disabled and
        // record 73 has period "2", which is why the person filter below lists only [71].
        BusinessDataServiceHelper.save(newRecord(status, "id", 71L, "labrelstatusprd", "1", "enable", "1"),
                newRecord(status, "id", 72L, "labrelstatusprd", "1", "enable", "0"),
                newRecord(status, "id", 73L, "labrelstatusprd", "2", "enable", "1"));
    }

    @Test
    void queryFilters() {
        MainEntityType position = register(new BasedataEntityType("hies_position", "t_position", "hr"),
                "number", "name", "enable", "status", "initstatus");
        // With this history relation set, the expected position filter list begins with
        // iscurrentversion = 1 and also carries status and initstatus conditions.
        HisCommonService.getInstance().setEntityInhRelation("hies_position", EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber());
        BasedataProp prop = new BasedataProp("position", "fpositionid", position);
        // The property's own filter is expected as the last element, after all the default
        // conditions.
        prop.setFilter(new QFilter("number", "!=", "P0"));
        // With the fourth argument true, the enable condition accepts both 1 and 0. With false, as
        // checked on the next line, element 1 narrows to enable = 1 only.
        assertEquals("[(iscurrentversion = 1), (enable = 1 or (enable = 0)), (status = C), (initstatus = 2), (number != P0)]",
                ImportServiceHelper.getDefaultQFilter(ENTITY, prop, "hies_position", true).toString());
        assertEquals("(enable = 1)", ImportServiceHelper.getDefaultQFilter(ENTITY, prop, "hies_position", false).get(1).toString());
        // The person F7 entity takes no property argument. Its laborrelstatus condition is built
        // from the status records saved in registerEntities, giving [71].
        register(new MainEntityType("hrpi_personf7query", "t_personf7query", "hr"), "number");
        assertEquals("[(datastatus = 1), (hrpi_empentrel.islatestrecord = 1), (hrpi_empposorgrel.empposing = 1), "
                        + "(hrpi_empentrel.laborrelstatus in [71]), (hrpi_empposorgrel.businessstatus = 1)]",
                ImportServiceHelper.getDefaultQFilter(ENTITY, null, "hrpi_personf7query", false).toString());

        register(new BillEntityType("hies_leave", "t_leave", "hr"), "billno", "billstatus");
        BasedataProp leave = new BasedataProp("leave", "fleaveid", EntityMetadataCache.getDataEntityType("hies_leave"));
        // The wrapping is built before the audit flag and filter are set on leave. The second
        // assertion still sees both changes, so the wrapping reads the property when it is
        // queried, not when it is built.
        DistinctionWrapping wrapping = new DistinctionWrapping(ENTITY, leave, "hies_leave");
        // With no audit flag and no property filter, only the billno condition built from the
        // given numbers is returned.
        assertEquals("[(billno in [L1])]", Arrays.toString(ImportServiceHelper.getRefBillDefaultQFilter(wrapping,
                Collections.singleton("L1"))));
        leave.setShowOnlyAudited(true);
        leave.setFilter(new QFilter("billno", "!=", "L0"));
        // Turning on showOnlyAudited adds billstatus = C after the billno condition, and the
        // property filter still comes last.
        assertEquals("[(billno in [L1]), (billstatus = C), (billno != L0)]",
                Arrays.toString(ImportServiceHelper.getRefBillDefaultQFilter(wrapping, Collections.singleton("L1"))));
    }

    @Test
    void metadataAnswers() {
        // The transfer bill gets an entry holding a HisModelBasedataProp plus a useorg OrgProp.
        // The four helpers below answer true for it and false for the plain example entity.
        MainEntityType bill = register(new BillEntityType("hies_transfer", "t_transfer", "hr"), "billno");
        HisCommonService.getInstance().setEntityInhRelation("hies_transfer", EnumEntityTpl.LINETIMESEQ_TPL.getNumber());
        EntryType entry = new EntryType("entry", "t_transfer_entry");
        entry.addProperties(new HisModelBasedataProp("position", "fpositionid", bill));
        bill.addProperties(new EntryProp("entry", entry), new OrgProp("useorg", "fuseorgid", bill));
        assertTrue(ImportServiceHelper.hasHis("hies_transfer"));
        assertFalse(ImportServiceHelper.hasHis(ENTITY));
        assertTrue(ImportServiceHelper.isBillEntityType("hies_transfer"));
        assertFalse(ImportServiceHelper.isBillEntityType(ENTITY));
        assertTrue(ImportServiceHelper.isContainHisModelBD("hies_transfer"));
        assertFalse(ImportServiceHelper.isContainHisModelBD(ENTITY));
        assertTrue(ImportServiceHelper.isBuBaseData("hies_transfer"));
        assertFalse(ImportServiceHelper.isBuBaseData(ENTITY));
    }

    @Test
    void enabledCountriesByAreaCodeAndTwoLetterCode() {
        MainEntityType country = register(new BasedataEntityType("bd_country", "t_country", "sys"),
                "number", "areacode", "twocountrycode", "enable");
        // CN is enabled, so both its area code 86 and its two-letter code CN map to number CN. XX
        // is disabled and adds nothing, which leaves exactly two map entries.
        BusinessDataServiceHelper.save(newRecord(country, "id", 2L, "number", "CN", "areacode", "86", "twocountrycode", "CN", "enable", "1"),
                newRecord(country, "id", 1L, "number", "XX", "areacode", "99", "twocountrycode", "XX", "enable", "0"));
        Map<String, String> countries = new HashMap<>();
        countries.put("86", "CN");
        countries.put("CN", "CN");
        assertEquals(countries, ImportServiceHelper.getCountries());
    }

    @Test
    void values() {
        // The "$bdSplit" value "_" is the separator. A key such as "number_name" is resolved part
        // by part and joined with it, giving "O2_分部".
        JSONObject org = JSON.parseObject("{'id':'12','number':'O2','name':'分部','$bdSplit':'_','dept':{'number':'D1'}}");
        Map<String, Object> mainProps = new HashMap<>();
        mainProps.put("number", "number");
        mainProps.put("name", "name");
        // When the key maps to a property, that property's type decides the value type. The
        // LongProp turns "12" into 12L, while the TextProp keeps the string "12".
        mainProps.put("id", new LongProp("id", "fid"));
        mainProps.put("text", new TextProp("id", "fid"));
        assertEquals("O2_分部", ImportServiceHelper.getPutWhereKey(org, "number_name", mainProps));
        assertEquals("分部", ImportServiceHelper.getPutWhereKey(org, "name", mainProps));
        assertEquals(12L, ImportServiceHelper.getPutWhereKey(org, "id", mainProps));
        assertEquals("12", ImportServiceHelper.getPutWhereKey(org, "text", mainProps));
        assertEquals("O2", ImportServiceHelper.getObjectValue(org, "number"));
        assertEquals("D1", ImportServiceHelper.getObjectValue(org, "dept.number"));
        // A dotted path that does not exist in the JSON yields an empty string, not null.
        assertEquals("", ImportServiceHelper.getObjectValue(org, "post.number"));
    }

    @Test
    void records() {
        // Records come back in the order of the ids passed in: 2 then 1 gives A002, A001.
        DynamicObject[] employees = ImportServiceHelper.loadDynamicObjects(Arrays.asList(2L, 1L), ENTITY);
        assertEquals(Arrays.asList("A002", "A001"), Arrays.asList(employees[0].getString("number"), employees[1].getString("number")));
        DynamicObject record = newRecord(EntityMetadataCache.getDataEntityType(ENTITY), "createorg", 11L);
        // Only createorg is set on the record. The helper copies 11 into both useorg and org.
        ImportServiceHelper.setUseOrgFieldValue(new DynamicObject[]{record});
        assertEquals(Arrays.asList(11L, 11L), Arrays.asList(record.get("useorg"), record.get("org")));
    }

    @Test
    void organisationsAndPermissions() {
        // Org 11 has function 01, org 12 has 01 and 16, and org 13 has 16 only. The permission
        // view scheme for the entity is set to 16.
        OrgUnitServiceHelper.addOrg(11L, "01");
        OrgUnitServiceHelper.addOrg(12L, "01", "16");
        OrgUnitServiceHelper.addOrg(13L, "16");
        PermCommonUtil.setPermOrgViewScheme(ENTITY, "16");
        PermissionServiceHelper.grantOrgs(1L, ENTITY, "47150e89000000ac", 11L, 12L);
        // Orgs 11 and 12 were granted, but only 12 is expected here, since it is the granted org
        // that also carries 16. The id-list variant on the next line expects 12 and 13.
        assertEquals(Collections.singletonList(12L), ImportServiceHelper.getEntityHasPermOrg(ENTITY, "hies").getHasPermOrgs());
        assertEquals(Arrays.asList(12L, 13L), ImportServiceHelper.getEntityHasPermOrgId(ENTITY));
        assertTrue(ImportServiceHelper.checkOrgFunction(11L, "01"));
        assertFalse(ImportServiceHelper.checkOrgFunction(11L, "16"));
        assertEquals("(id in [12, 13])", ImportServiceHelper.getMainOrgQfilter(Arrays.asList(12L, 13L)).toString());
        // The import rule granted on the org property is returned as a filter by
        // getDataRuleForBdProp.
        PermissionServiceHelper.grantBdPropRule(1L, ENTITY, "org", "import", new QFilter("number", "=", "O1"));
        assertEquals("(number = O1)", ImportServiceHelper.getDataRuleForBdProp(ENTITY, "hies", "import",
                EntityMetadataCache.getDataEntityType(ENTITY).getProperty("org")).toString());
    }
}
