/*
 * Matches rows read from an import sheet against records already stored, and decides for each row
 * whether it becomes a new record, an update or a delete. It also supplies the query filters,
 * code-rule numbering and metadata checks that import validation relies on. A composite row
 * holding several entities is split into one piece per entity, tied together by a random group id.
 * Each entity's pieces then go through the simple analysis, and the resulting operation type and
 * primary key are written back onto the composite row. The simple analysis joins each row's
 * unique-field values into a comma-separated string, builds a matching query filter, loads
 * existing objects around plugin hooks, and matches rows to those objects by the same string,
 * reporting problems to the import log instead of throwing.
 */
package kd.hr.impt.business;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.ext.hr.entity.property.HisModelBasedataProp;
import kd.bos.ext.hr.entity.property.MulHisModelBasedataProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.service.OrgService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hies.common.constant.HIESConstant;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.plugin.AfterLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.validate.dto.DataValidateParams;
import kd.hr.impt.core.validate.dto.DistinctionWrapping;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 导入公共服务
 */
public class ImportServiceHelper {


    private static final Log LOGGER = LogFactory.getLog(ImportServiceHelper.class);

    /**
     * Ids of enabled labor-relation statuses whose period equals HIESConstant.LABRELSTATUSPRD_ING,
     * filled once when the class loads. In this class the set is used only by the person query
     * filter in getDefaultQFilter.
     */
    private static final Set<Long> LABORREL_STATUS = new HashSet<>();

    static{
        QFilter qFilter = new QFilter("labrelstatusprd", "=", HIESConstant.LABRELSTATUSPRD_ING);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        Map<Object, DynamicObject> entityCfMap = BusinessDataServiceHelper.loadFromCache("hbss_laborrelstatus", "id", new QFilter[]{qFilter, enableFilter});
        // When the cache returns null the set stays empty, so the "in" condition built from it in
        // getDefaultQFilter has no values.
        if(entityCfMap != null){
            entityCfMap.values().forEach(labrel -> LABORREL_STATUS.add(labrel.getLong("id")));
        }
    }

    /**
     * 分析组合的表单数据为单实体分析，单实体数据分析后再合成
     *
     * @param billDataList
     * @param tplFieldConfig
     * @param noAdaptBilldatas
     * @param dbRepeatBilldatas
     * @param dataValidateParams
     * @param formatFailedRowIndex
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public static Map<Object, DynamicObject> analysisComposeDataNewOrUpdate(List<ImportBillData> billDataList,
                                                                            Map<String, Map<String, DynamicObject>> tplFieldConfig, Set<ImportBillData> noAdaptBilldatas,
                                                                            Set<ImportBillData> dbRepeatBilldatas, DataValidateParams dataValidateParams,
                                                                            Set<Integer> formatFailedRowIndex) {

        // Primary key to loaded object, merged from the result of every per-entity analysis below.
        Map<Object, DynamicObject> existsDysMap = Maps.newHashMapWithExpectedSize(billDataList.size());
        // 按实体分组的数据
        Map<String, List<ImportBillData>> groupMap = Maps.newHashMapWithExpectedSize(6);
        // billDataList内含有组合对象，内部组合了多个实体数据，需要将组合拆分
        for (int i = 0; i < billDataList.size(); i++) {
            ImportBillData billData = billDataList.get(i);
            // Every composite row gets a fresh random group id inside its own data, so the pieces
            // split from it can be collected again after each entity has been analysed; the marker
            // is removed again at the end of the write-back.
            String groupId = UUID.randomUUID().toString();
            billData.getData().put("$groupId", groupId);
            // 按照实体拆分。每个实体保存了一个groupId，方便后续进行数据组合
            Set<Map.Entry<String, Object>> entries = billData.getData().entrySet();
            for (Map.Entry<String, Object> entry : entries) {
                // The group marker is stored in the same map as the entity sections, so it must be
                // skipped here or it would be treated as an entity.
                if (entry.getKey().equalsIgnoreCase("$groupId")) {
                    continue;
                }
                // Lists are keyed by the top-level key of the row data, which is the entity id.
                // For example, a row shaped {"a":{...},"b":[{...},{...}]} adds one piece to list
                // "a" and two pieces to list "b".
                List<ImportBillData> listdata = groupMap.get(entry.getKey());
                if (CollectionUtils.isEmpty(listdata)) {
                    listdata = new ArrayList<>(billDataList.size());
                    groupMap.put(entry.getKey(), listdata);
                }
                // 单实体数据的拆分
                List<ImportBillData> childBillDatas = splitImportBillData(billData, entry.getKey());
                listdata.addAll(childBillDatas);
            }
        }

        // 按groupId归集拆分后的单实体数据，用于后续合成
        //  key=groupId value=单实体的数据list
        Map<String, List<ImportBillData>> groupIdMap = Maps.newHashMapWithExpectedSize(billDataList.size());
        // 执行简单实体新增和修改的校验逻辑
        for (Map.Entry<String, List<ImportBillData>> entry : groupMap.entrySet()) {
            // Each entity's pieces are analysed as an independent simple import, which sets opType
            // and pkId on the pieces. It also adds pieces, not composite rows, to the shared
            // noAdapt and dbRepeat sets.
            Map<Object, DynamicObject> entityExistsDysMap = analysisSimpleDataNewOrUpdate(entry.getValue(), tplFieldConfig, noAdaptBilldatas, dbRepeatBilldatas, dataValidateParams, formatFailedRowIndex);
            for (ImportBillData bd : entry.getValue()) {
                // Pieces are regrouped by the group id that splitImportBillData copied into each
                // of them.
                List<ImportBillData> dblist = groupIdMap.get(bd.getData().get("$groupId"));
                if (dblist == null) {
                    dblist = new LinkedList<>();
                    groupIdMap.put((String) bd.getData().get("$groupId"), dblist);
                }
                dblist.add(bd);
            }
            // putAll lets a later entity's object replace an earlier one that has the same primary
            // key.
            existsDysMap.putAll(entityExistsDysMap);
        }
        // 将单实体的分析结果回写到组合数据
        billDataList.forEach(data -> {
            // The pieces of one composite row are looked up by the group id it was given during
            // the split.
            List<ImportBillData> childList = groupIdMap.get(data.getData().get("$groupId"));
            childList.forEach(item -> {
                // 主表数据的信息做记录
                if (item.getMainEntityId().equalsIgnoreCase(data.getMainEntityId())) {
                    data.setOpType(item.getOpType());
                    data.setPkId(item.getPkId());
                    data.getData().getJSONObject(data.getMainEntityId()).put("id", item.getPkId());
                } else {
                    // 从源数据中逐条比较数据
                    JSONArray jsonArray = data.getData().getJSONArray(item.getMainEntityId());
                    Iterator<Object> jsonIterator = jsonArray.iterator();
                    while (jsonIterator.hasNext()) {
                        JSONObject jsonObj = (JSONObject) jsonIterator.next();
                        if (item.getData().getString("$itemId").equals(jsonObj.getString("$itemId"))) {
                            jsonObj.put("$opType", item.getOpType());
                            jsonObj.put("id", item.getPkId());
                            jsonObj.remove("$itemId");
                        }
                    }
                }
            });
            // Removes the group marker so it does not stay in the row data after analysis.
            data.getData().remove("$groupId");
        });
        return existsDysMap;
    }

    /**
     * 分析简单表单数据
     *
     * @param billDataList       导入excel表单数据
     * @param tplFieldConfig     导入字段配置信息缓存
     * @param noAdaptBilldatas   没有适配原始数据
     * @param dbRepeatBilldatas  数据库重复数据
     * @param dataValidateParams 校验数据参数
     * @return
     */
    public static Map<Object, DynamicObject> analysisSimpleDataNewOrUpdate(List<ImportBillData> billDataList,
                                                                           Map<String, Map<String, DynamicObject>> tplFieldConfig, Set<ImportBillData> noAdaptBilldatas,
                                                                           Set<ImportBillData> dbRepeatBilldatas, DataValidateParams dataValidateParams, Set<Integer> formatFailedRowIndex) {
        // Null or empty input returns null rather than an empty map.
        if (billDataList == null || billDataList.size() == 0) {
            return null;
        }
        ImportStart importStart = dataValidateParams.getImportStart();
        // 是否删除操作
        boolean isDeleteOpType = "delete".equals(billDataList.get(0).getOpType());
        // 数据库中已存在的数据，key=主键
        Map<Object, DynamicObject> existsDysMap = Maps.newHashMapWithExpectedSize(billDataList.size());
        // 按照实体分组
        Map<String, List<ImportBillData>> sheetGroupDataList = billDataList.stream().collect(Collectors.groupingBy(ImportBillData::getMainEntityId));
        sheetGroupDataList.forEach((entityId, sheetDataList) -> {
            // 获取实体元数据及其分录
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
            // Names of the entity's entries, used later to check entry ids supplied in the rows.
            List<String> entryList = mainEntityType.getAllEntities().entrySet().stream()
                    .filter(entry -> entry.getValue() instanceof EntryType).map(Map.Entry::getKey)
                    .collect(Collectors.toList());

            // 声明校验相关参数变量
            Map<String, List<ImportBillData>> uniqueValMap = Maps.newHashMapWithExpectedSize(billDataList.size());
            // Expanded unique field paths. They are built once, from the first row of the entity,
            // and reused for every row and for every loaded object, so both sides join their
            // values in the same order.
            List<String> uniqueKeyBuilder = Lists.newArrayListWithExpectedSize(billDataList.size());
            // 收集用于查询已存在数据的过滤条件
            List<QFilter> qFilterList = Lists.newArrayListWithCapacity(sheetDataList.size());


            // 收集需要按编码规则补充编号的数据
            List<ImportBillData> fillNumberList = Lists.newArrayListWithExpectedSize(sheetDataList.size());
            // The entity counts as numbered by code rule only when it has at least one rule; only
            // then do blank numbers get a placeholder.
            List<CodeRuleInfo> allCodeRule = CodeRuleCache.getAllCodeRuleByEntity(entityId);
            boolean hasCodeRule = allCodeRule != null && !allCodeRule.isEmpty();

            sheetDataList.forEach(rowData -> {

                // 当前行唯一键的查询条件
                QFilter tempQFilter = null;
                JSONObject rowDataJson = rowData.getData().getJSONObject(entityId);
                StringBuilder uniqueValBuilder = new StringBuilder();
                List<String> uniqueKeyFields = dataValidateParams.getUniqueKeyFieldsMap().get(entityId);

                // Extra unique fields take part in matching by unique string but never become
                // query conditions.
                String entityExtUniqueVal = "";
                // 附加的唯一值字段，不参与查询条件
                if (ObjectUtils.isNotEmpty(dataValidateParams.getEntityExtUniqueValMap())) {
                    entityExtUniqueVal = dataValidateParams.getEntityExtUniqueValMap().get(entityId);
                    if (StringUtils.isNotEmpty(entityExtUniqueVal)) {
                        // A trailing comma is appended so that the later contains(key + ",") test
                        // matches whole names. For example, "a,b" becomes "a,b,", so key "b"
                        // matches through "b," and key "a" through "a,".
                        entityExtUniqueVal = entityExtUniqueVal + ",";
                        String[] split = StringUtils.split(entityExtUniqueVal, ",");
                        uniqueKeyFields.addAll(Arrays.asList(split));
                    }
                }

                // 构建唯一键字段列表
                if (uniqueKeyBuilder.size() == 0) {
                    uniqueKeyFields.forEach(uniqueKey -> {
                        DynamicProperty uniqueProperty = mainEntityType.getProperty(uniqueKey);
                        // 基础资料属性
                        if (uniqueProperty instanceof BasedataProp) {
                            DynamicObject fieldDy = tplFieldConfig.get(entityId).get(uniqueKey);
                            addBasedataPropAttrs(uniqueProperty, fieldDy.getString("imptattr"), uniqueKeyBuilder,
                                    uniqueKey);
                        } else {
                            uniqueKeyBuilder.add(uniqueKey);
                        }
                    });

                }

                // 遍历唯一键字段，拼接唯一值并构建查询条件
                for (String key : uniqueKeyBuilder) {
                    // Metadata is looked up by the first path segment, because expanded keys such
                    // as "dept.number" are not properties of the entity itself.
                    DynamicProperty property = mainEntityType.getProperty(MethodUtil.getLevelOneKey(key));
                    // A one-element array lets the lambda below replace the value.
                    final Object[] objectValue = new Object[1];
                    // 多语言字段取当前语言的值
                    if (property instanceof MuliLangTextProp) {
                        // Multi-language text is read under the current language, for example key
                        // "name" becomes "name.zh_CN" and getObjectValue reads
                        // rowDataJson["name"]["zh_CN"].
                        objectValue[0] = getObjectValue(rowDataJson, key.concat(".").concat(Lang.get().toString()));
                        // 下拉值替换为key
                    } else if (property instanceof ComboProp) {
                        // The sheet holds a combo item's display text in the current locale. When
                        // an item's name matches, the item's stored value replaces it; when none
                        // matches, the raw text is kept.
                        objectValue[0] = getObjectValue(rowDataJson, key);
                        ((ComboProp) property).getComboItems().forEach(valueMapItem -> {
                            if (valueMapItem.getName().getLocaleValue().equals(String.valueOf(objectValue[0]))) {
                                objectValue[0] = valueMapItem.getValue();
                            }
                        });
                    } else {
                        objectValue[0] = getObjectValue(rowDataJson, key);
                    }
                    // 存在编码规则且编号为空时先占位，后续批量生成编号
                    if (hasCodeRule && objectValue[0] == null && dataValidateParams.getEntityToNumberKey().get(entityId)
                            .equals(key)) {
                        fillNumberList.add(rowData);
                        objectValue[0] = "#TEMP_NUMBER#";
                    }

                    // For query-type properties, the database field name of the last path segment
                    // is looked up, so the filter uses that name while the unique string still
                    // uses the row value.
                    String queryKey = key;
                    if (property instanceof IQueryProp) {
                        String baseEntityId = ((IBasedataField) property).getComplexType().getName();
                        Map<String, Object> queryField = MethodUtil.getHRPersonQueryField(baseEntityId,
                                property.getName());
                        queryKey = (String) queryField.get(MethodUtil.getLastKey(key));
                    }
                    // Every value is appended with a leading comma, so three keys give a string
                    // like ",v1,v2,v3".
                    uniqueValBuilder.append(",").append(objectValue[0]);
                    // 格式校验失败的行不参与查询
                    if (formatFailedRowIndex.contains(rowData.getStartIndex())) {
                        break;
                    }

                    // 附加唯一值字段或空值不参与查询条件的构建
                    if (!StringUtils.isEmpty(entityExtUniqueVal) && entityExtUniqueVal.contains(key + ",")
                            || ObjectUtils.isEmpty(objectValue[0])) {
                        continue;
                    }
                    // A row's conditions are joined with AND. The rows' filters are later combined
                    // with OR, or merged into one "in" list, by smartLoadDynamicObjectArray.
                    if (tempQFilter == null) {
                        tempQFilter = new QFilter(queryKey, "=", objectValue[0]);
                    } else {
                        tempQFilter.and(new QFilter(queryKey, "=", objectValue[0]));
                    }
                }
                // 收集查询条件
                if (tempQFilter != null) {
                    qFilterList.add(tempQFilter);
                }

                // 按唯一值对行数据分组
                List<ImportBillData> importBillDataList = uniqueValMap.computeIfAbsent(uniqueValBuilder.toString(),
                        val -> new LinkedList<>());
                importBillDataList.add(rowData);
            });
            // 批量生成编号
            batchSetRuleNumber(fillNumberList, dataValidateParams.getEntityToNumberKey());
            // 初始化构建一个通用的过滤条件集合，并按照实际需要加入若干必要的过滤条件
            List<QFilter> commonFilters = new LinkedList<>();
            // For history-model entities only current versions can match.
            if (hasHis(entityId)) {
                commonFilters.add(new QFilter("iscurrentversion", "=", "1"));
            }
            // 排除单据状态为F的数据
            if (isBillEntityType(entityId) && hasBillStatus(entityId)) {
                commonFilters.add(new QFilter("billstatus", "!=", "F"));
            }
            // 加载数据前的插件事件
            BeforeLoadEntityEventArgs args = new BeforeLoadEntityEventArgs(importStart.getImportContext());
            args.setBillDatas(sheetDataList);
            args.setqFilters(qFilterList);
            args.setCommonFilters(commonFilters);
            HRImpPluginEngine.fireImptPluginEvent(importStart, "beforeLoadEntity", args);
            MethodUtil.printQfilters(args.getqFilters().toArray(new QFilter[0]),
                    "analysisSimpleDataNewOrUpdate_qFilterList_" + entityId);
            MethodUtil.printQfilters(args.getCommonFilters().toArray(new QFilter[0]),
                    "analysisSimpleDataNewOrUpdate_commonFilters_" + entityId);
            // 核心逻辑：根据准备好的qFilterList,commonFilters，去数据库查询DynamicObject数据
            List<DynamicObject[]> listDys = smartLoadDynamicObjectArray(entityId, args.getqFilters(),
                    args.getCommonFilters(), dataValidateParams);
            // 加载数据后的插件事件
            AfterLoadEntityEventArgs afterLoadArgs = new AfterLoadEntityEventArgs(importStart.getImportContext());
            afterLoadArgs.setBillDatas(sheetDataList);
            afterLoadArgs.setListDys(listDys);
            HRImpPluginEngine.fireImptPluginEvent(importStart, "afterLoadEntity", afterLoadArgs);

            // 数据库中已存在的唯一值
            Set<String> existsUniqueVal = Sets.newHashSetWithExpectedSize(1000);
            // 分录表名与分录id集合的映射
            Map<String, Set<Long>> entryToEntryId = Maps.newHashMapWithExpectedSize(16);
            // 分录id与行索引的映射集合，方便后续确认错误时，提醒用户行数
            Map<Long, Integer> entryIdToLine = Maps.newHashMapWithExpectedSize(sheetDataList.size());
            // 用数据库数据拼接唯一值匹配导入数据：匹配到的按更新处理，未匹配到的按新增处理
            afterLoadArgs.getListDys().forEach(arrays -> {
                for (DynamicObject dy : arrays) {
                    StringBuilder uniqueValBuilderDy = new StringBuilder();
                    // Each object's unique string is built with the same key order. Query-type
                    // keys are swapped for their database field, and a null field becomes an empty
                    // string.
                    uniqueKeyBuilder.forEach(key -> {
                        DynamicProperty property = mainEntityType.getProperty(MethodUtil.getLevelOneKey(key));
                        if (property instanceof IQueryProp) {
                            String baseEntityId = ((IBasedataField) property).getComplexType().getName();
                            Map<String, Object> queryField = MethodUtil.getHRPersonQueryField(baseEntityId,
                                    property.getName());
                            key = (String) queryField.get(MethodUtil.getLastKey(key));
                        }
                        String valStr = dy.getString(key);
                        uniqueValBuilderDy.append(",").append(valStr == null ? "" : valStr);
                    });

                    // Import rows whose unique string equals this object's string.
                    List<ImportBillData> importBillDataList = uniqueValMap.get(uniqueValBuilderDy.toString());
                    if (ObjectUtils.isNotEmpty(importBillDataList)) {
                        AtomicInteger index = new AtomicInteger();
                        importBillDataList.forEach(importBillData -> {
                            // 记录匹配到的数据库主键
                            importBillData.setPkId(dy.getPkValue());
                            // When an earlier object already produced the same string the match is
                            // ambiguous, so the rows go to dbRepeatBilldatas and the entry checks
                            // are skipped.
                            if (existsUniqueVal.contains(uniqueValBuilderDy.toString())) {
                                dbRepeatBilldatas.add(importBillData);
                            } else if (entryList.size() > 0) {
                                // 检查entryId是否存在
                                checkEntryIdExists(importStart, entityId, entryList, dy, importBillData, entryToEntryId,
                                        entryIdToLine);
                            }
                            if (isDeleteOpType) {
                                importBillData.setOpType("delete");
                            } else {
                                importBillData.setOpType("update");
                            }
                            // 同一唯一值的多行数据，第一行之后的都记录重复更新错误
                            if (index.get() > 0) {
                                String tip = String.format(Locale.ROOT, ResManager.loadKDString(
                                        "已取消该条数据入库。原因:更新场景下不能重复更新，与源文件第%1$s行数据重复，请检查。",
                                        "ImportServiceHelper_0", "hrmp-hies-import"), importBillDataList
                                        .get(0).getStartIndex());
                                ImportRowErrorLog errorLog = new ImportRowErrorLog(importBillData.getSheetName(),
                                        importBillData.getStartIndex(),
                                        importBillData.getEndIndex(), importBillData.getStartIndex(), tip,
                                        importStart.getImportContext().getImportLog());
                                importStart.writeRowErrorLog(errorLog);
                            }
                            index.getAndIncrement();
                        });

                        existsUniqueVal.add(uniqueValBuilderDy.toString());
                        // 校验单据状态
                        DataValidateServiceHelper.dealBillstatusJudge(importBillDataList, importStart.getImportContext(), dy);
                        // In serial mode the loaded object is not returned to the caller.
                        if (!dataValidateParams.isSerialModel()) {
                            existsDysMap.put(dy.get("id"), dy);
                        }
                    }
                }
            });
            // Strings that no loaded object produced become new rows, or stay deletes when the
            // operation is delete. In both cases the rows are added to noAdaptBilldatas.
            uniqueValMap.forEach((key, value) -> {
                if (!existsUniqueVal.contains(key)) {
                    // 数据库中不存在的数据
                    if (isDeleteOpType) {
                        value.forEach(importBillData -> importBillData.setOpType("delete"));
                    } else {
                        value.forEach(importBillData -> {
                            importBillData.setOpType("new");
                            // New rows are status-checked without a stored object, and only their
                            // tree-entry ids are collected.
                            DataValidateServiceHelper.dealBillstatusJudge(Collections.singletonList(importBillData),
                                    importStart.getImportContext(), null);
                            checkEntryIdExistsOfNew(mainEntityType, entityId, entryList, importBillData, entryToEntryId,
                                    entryIdToLine, importStart.getImportContext().getImportLog());
                        });
                    }
                    noAdaptBilldatas.addAll(value);
                }
            });
            // 提示分录id已存在
            tipEntryIdExists(importStart, sheetDataList, mainEntityType, entryToEntryId, entryIdToLine);
        });

        return existsDysMap;
    }

    /***
     * 提示子表数据
     *
     * @param importStart
     * @param sheetDataList
     * @param mainEntityType
     * @param entryToEntryId
     * @param entryIdToLine
     */
    @ExcludeFromJacocoGeneratedReport
    public static void tipEntryIdExists(ImportStart importStart, List<ImportBillData> sheetDataList, MainEntityType mainEntityType,
                                        Map<String, Set<Long>> entryToEntryId, Map<Long, Integer> entryIdToLine) {
        // 根据所有子表数据对应的id，去数据库中查询对应的数据是否存在
        if (entryToEntryId.size() == 0) {
            // Nothing was collected, so no query is run.
            return;
        }
        DBRoute dbRoute = new DBRoute(mainEntityType.getDBRouteKey());
        // The table alias and the ids are written straight into the SQL text. The ids are longs
        // joined with commas; for example, ids {101,102} give "fentryid in (101,102)".
        String sql = "select fentryid from %s where fentryid in (%s)";
        StringBuilder filter = new StringBuilder();
        for (Map.Entry<String, Set<Long>> entry : entryToEntryId.entrySet()) {
            // The builder is reused across tables and must be cleared for each one.
            filter.setLength(0);
            entry.getValue().forEach(key -> filter.append(key).append(","));
            // Removes the trailing comma. Each set holds at least one id, because a set is only
            // stored right after an id is added to it.
            filter.deleteCharAt(filter.length() - 1);
            try (DataSet dataSet = DB.queryDataSet("ImportServiceHelper.analysisSimpleDataNewOrUpdate", dbRoute,
                    String.format(sql, entry.getKey(), filter.toString()))) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // 如果数据库的id在我们收集的id集合内，说明对应的excel内容行是不合法的
                    Integer index = entryIdToLine.get(row.getLong(0));
                    DataValidateServiceHelper.writeRowErrorLog(31, importStart.getImportContext().getImportLog(),
                            sheetDataList.get(0).getSheetName(), index, index, index, row.getLong(0));
                }
            }
        }
    }

    /**
     * Rows are grouped by entity first, because batchSetRuleNumber takes its entity, rule and
     * number field from the first row of the list it gets.
     */
    public static void setRuleNumber(List<ImportBillData> billDataList, Map<String, String> entityToNumberKey) {
        // 按照实体ID分组
        Map<String, List<ImportBillData>> collect = billDataList.stream()
                .collect(Collectors.groupingBy(ImportBillData::getMainEntityId));
        collect.forEach((mainEntityId, value) -> {
            batchSetRuleNumber(value, entityToNumberKey);
        });
    }

    /**
     * Assigns code-rule numbers to rows whose number is blank. Every row passed must belong to one
     * entity.
     */
    public static void batchSetRuleNumber(List<ImportBillData> billDataList, Map<String, String> entityToNumberKey) {
        if (CollectionUtils.isEmpty(billDataList)) {
            return;
        }
        // 校验编号规则
        String mainEntityId = billDataList.get(0).getMainEntityId();
        // The number field comes from the mapping and defaults to "number".
        String number = entityToNumberKey.getOrDefault(mainEntityId, "number");
        List<CodeRuleInfo> allCodeRule = CodeRuleCache.getAllCodeRuleByEntity(mainEntityId);
        if (allCodeRule != null && !allCodeRule.isEmpty()) {
            // 收集需要生成编码的单子
            List<ImportBillData> collectTemp = billDataList.stream().filter(billData -> {
                return billData.getData().getJSONObject(mainEntityId) != null && StringUtils
                        .isBlank(billData.getData().getJSONObject(mainEntityId).getString(number));
            }).collect(Collectors.toList());
            // 获取基本数据对象
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(mainEntityId);
            // 批量生成编号
            String[] batchNumber = CodeRuleServiceHelper.getBatchNumber(mainEntityId, dynamicObject, "",
                    collectTemp.size());
            // 设置编号
            for (int index = 0; index < collectTemp.size() && batchNumber.length > 0; index++) {
                collectTemp.get(index).getData().getJSONObject(mainEntityId).put(number, batchNumber[index]);
            }
        }
    }

    /**
     * 检查entryId是否存在
     *
     * @param importStart
     * @param entityId
     * @param entryList
     * @param dy
     * @param importBillData
     * @param entryToEntryId
     * @param entryIdToLine
     */
    private static void checkEntryIdExists(ImportStart importStart, String entityId, List<String> entryList,
                                           DynamicObject dy, ImportBillData importBillData, Map<String, Set<Long>> entryToEntryId,
                                           Map<Long, Integer> entryIdToLine) {
        // Only entries that appear in the row's entity JSON are checked.
        entryList.stream().filter(entryNum -> importBillData.getData().getJSONObject(entityId).containsKey(entryNum))
                .forEach(entryName -> {
                    // Entry rows already stored on the matched object.
                    DynamicObjectCollection entryCollection = dy.getDynamicObjectCollection(entryName);
                    JSONArray jsonArray = importBillData.getData().getJSONObject(entityId).getJSONArray(entryName);
                    if (jsonArray != null) {
                        jsonArray.forEach(jsonOb -> {
                            // The Excel line of this entry row, used in every error written below.
                            int index = ((JSONObject) jsonOb).getIntValue("$excelIndex");
                            try {
                                // The entry id is read from a column named after the entry plus
                                // "_id". A value that cannot be read as a long throws and is
                                // reported as error 20 by the catch below.
                                Long entryId = ((JSONObject) jsonOb).getLong(entryName + "_id");
                                // A missing id is an error only when the row is an update; in
                                // every case the entry row is skipped.
                                if (entryId == null) {
                                    // 在更新时提示_id不存在
                                    if (importBillData.getOpType().equals("update")) {
                                        DataValidateServiceHelper.writeRowErrorLog(20,
                                                importStart.getImportContext().getImportLog(), importBillData.getSheetName(),
                                                index, index,
                                                index);
                                    }
                                    return;
                                }
                                // The supplied id is not among the stored entry rows.
                                if (entryCollection.size() == 0
                                        || entryCollection.stream().noneMatch(dyTemp -> dyTemp.getLong("id") == entryId)) {
                                    // 提示子表数据不存在
                                    if (!(dy.getDynamicObjectType().getProperty(entryName) instanceof TreeEntryProp)) {
                                        DataValidateServiceHelper.writeRowErrorLog(20,
                                                importStart.getImportContext().getImportLog(), importBillData.getSheetName(),
                                                index, index,
                                                index);
                                        return;
                                    }
                                    // The table name is the alias of the tree entry, which becomes
                                    // the table name in the SQL of tipEntryIdExists.
                                    String tableName = ((MainEntityType) dy.getDynamicObjectType()).getAllEntities()
                                            .get(entryName).getAlias();
                                    // getOrDefault followed by put makes sure a newly created set
                                    // is stored in the map.
                                    Set<Long> ids = entryToEntryId.getOrDefault(tableName, new HashSet<>());
                                    ids.add(entryId);
                                    entryToEntryId.put(tableName, ids);
                                    // 不能和导入数据中已有的entryId重复
                                    if (entryIdToLine.containsKey(entryId)) {
                                        DataValidateServiceHelper.writeRowErrorLog(32,
                                                importStart.getImportContext().getImportLog(), importBillData.getSheetName(),
                                                index, index,
                                                index, entryId, entryIdToLine.get(entryId));
                                    } else {
                                        entryIdToLine.put(entryId, index);
                                    }
                                }
                            } catch (Exception exception) {
                                LOGGER.info("ImportServiceHelper.checkEntryIdExists(),error:{}", exception.getMessage());
                                DataValidateServiceHelper.writeRowErrorLog(20,
                                        importStart.getImportContext().getImportLog(), importBillData.getSheetName(),
                                        index, index, index);
                            }
                        });
                    }
                });
    }

    /**
     * 新增时检查分录id
     *
     * @param mainEntityType
     * @param entityId
     * @param entryList
     * @param importBillData
     * @param entryToEntryId
     * @param entryIdToLine
     * @param importLog
     */
    public static void checkEntryIdExistsOfNew(MainEntityType mainEntityType, String entityId, List<String> entryList,
                                               ImportBillData importBillData, Map<String, Set<Long>> entryToEntryId, Map<Long, Integer> entryIdToLine,
                                               ImportLog importLog) {
        // New rows have no stored entries to compare with, so only ids supplied for tree entries
        // are collected for the table-wide check and the duplicate check.
        entryList.stream().filter(entryNum -> importBillData.getData().getJSONObject(entityId).containsKey(entryNum))
                .forEach(entryName -> {
                    JSONArray jsonArray = importBillData.getData().getJSONObject(entityId).getJSONArray(entryName);
                    if (jsonArray != null) {
                        jsonArray.forEach(jsonOb -> {
                            Long entryId = ((JSONObject) jsonOb).getLong(entryName + "_id");
                            int index = ((JSONObject) jsonOb).getIntValue("$excelIndex");
                            // Entry rows without an id are skipped.
                            if (entryId == null) {
                                return;
                            }
                            if (mainEntityType.getAllEntities().get(entryName) instanceof TreeEntryType) {
                                String tableName = mainEntityType.getAllEntities().get(entryName).getAlias();
                                Set<Long> ids = entryToEntryId.getOrDefault(tableName, new HashSet<>());
                                ids.add(entryId);
                                entryToEntryId.put(tableName, ids);
                                // 不能和导入数据中已有的entryId重复
                                if (entryIdToLine.containsKey(entryId)) {
                                    DataValidateServiceHelper.writeRowErrorLog(32, importLog,
                                            importBillData.getSheetName(), index, index, index, entryId,
                                            entryIdToLine.get(entryId));
                                } else {
                                    entryIdToLine.put(entryId, index);
                                }
                            }
                        });
                    }
                });
    }


    /**
     * 分割importBillData，将子表数据分割为每一条成为一个importBillData
     *
     * @param data       导入的批量数据
     * @param entityId
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    private static List<ImportBillData> splitImportBillData(ImportBillData data, String entityId) {
        // The group id is copied into each piece so that analysisComposeDataNewOrUpdate can
        // regroup the pieces.
        Object groupId = data.getData().get("$groupId");
        List<ImportBillData> list = new LinkedList<>();
        Object sourceValue = data.getData().get(entityId);
        // A JSON object section yields a single piece.
        if (sourceValue instanceof JSONObject) {
            // 单实体对象
            ImportBillData newbill = createNewImportBillData(data, entityId);
            JSONObject newobj = new JSONObject();
            newobj.put(entityId, sourceValue);
            newobj.put("$groupId", groupId);
            newbill.setData(newobj);
            list.add(newbill);
        } else if (sourceValue instanceof JSONArray) {
            // 子表实体对象
            JSONArray sourceArray = (JSONArray) sourceValue;
            for (Object element : sourceArray) {
                JSONObject item = (JSONObject) element;
                // The tag is written onto the original element of the composite row, so the
                // write-back can later find the element that matches this piece.
                item.put("$itemId", UUID.randomUUID().toString());
                ImportBillData newbill = createNewImportBillData(data, entityId);
                JSONObject newobj = new JSONObject();
                newobj.put(entityId, item);
                newobj.put("$groupId", groupId);
                newobj.put("$itemId", item.get("$itemId"));
                newbill.setData(newobj);
                list.add(newbill);
            }
        }
        // A section that is neither an object nor an array yields an empty list.
        return list;
    }

    /***
     * 创建拆分后的导入数据
     *
     * @param data
     * @param entityId
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    private static ImportBillData createNewImportBillData(ImportBillData data, String entityId) {
        // Copies the operation and position fields but not the data, and sets the main entity to
        // the section key, which analysisSimpleDataNewOrUpdate groups by.
        ImportBillData newbill = new ImportBillData();
        newbill.setOpType(data.getOpType());
        newbill.setBillIndex(data.getBillIndex());
        newbill.setEndIndex(data.getEndIndex());
        newbill.setMainEntityId(entityId);
        newbill.setSheetName(data.getSheetName());
        newbill.setStartIndex(data.getStartIndex());
        return newbill;
    }

    /**
     * 获取value
     *
     * @param rowDataJson
     * @param key
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public static Object getObjectValue(JSONObject rowDataJson, String key) {
        Object value;
        // A dotted key reads one level down: "dept.number" reads rowDataJson["dept"]["number"]. A
        // missing parent yields an empty string, while a missing flat key yields null. Only the
        // first two segments are used.
        if (key.contains(".")) {
            String[] split = key.split("\\.");
            value = rowDataJson.getJSONObject(split[0]) == null ? "" : rowDataJson.getJSONObject(split[0]).get(split[1]);
        } else {
            value = rowDataJson.get(key);
        }
        return value;
    }

    /**
     * 匹配基础资料引用关系时的默认过滤条件
     * 1.当前有效版本
     * 2.启用状态
     * 3.数据状态：已审核
     * 4.初始化状态
     * 5.字段配置的过滤条件
     * 6.人员类查询实体的附加条件
     *
     * @param entityName
     * @param prop
     * @param basedataEntityId
     * @param isAllowDisableData
     * @return
     */
    public static List<QFilter> getDefaultQFilter(String entityName, IDataEntityProperty prop, String basedataEntityId, boolean isAllowDisableData) {
        // Conditions are added in order and are later applied together.
        List<QFilter> qFilters = new LinkedList<>();
        if (ImportServiceHelper.hasHis(basedataEntityId)) {
            qFilters.add(new QFilter("iscurrentversion", "=", "1"));
        }
        // Property-name mapping of the base data entity, used to find its enable and status
        // fields.
        Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(basedataEntityId);
        // The enable field name is used only when the mapping holds a non-empty one.
        String enableProp = bdMainProp.containsKey("enable") && StringUtils.isNotEmpty((String) bdMainProp.get("enable")) ? (String) bdMainProp.get("enable") : null;
        String statusProp = (String) bdMainProp.get("status");
        if (StringUtils.isNotEmpty(enableProp)) {
            QFilter enableFilter = new QFilter(enableProp, "=", "1");
            // Allowing disabled data widens the enable condition to "1" or "0".
            if (isAllowDisableData) {
                enableFilter.or(new QFilter(enableProp, "=", "0"));
            }
            qFilters.add(enableFilter);
        }
        if (StringUtils.isNotEmpty(statusProp)) {
            qFilters.add(new QFilter(statusProp, "=", "C"));
        }
        // 初始化状态过滤
        if (ImportServiceHelper.hasInitstatus(basedataEntityId)) {
            qFilters.add(new QFilter("initstatus", "=", "2"));
        }
        // 自定义条件
        QFilter f7BdCondQFilter = DataValidateServiceHelper.getF7BdCondQFilter(entityName, prop);
        if (!ObjectUtils.isEmpty(f7BdCondQFilter)) {
            qFilters.add(f7BdCondQFilter);
        }
        // The three person-type query entities always require datastatus 1, and each adds its own
        // conditions on related objects. The person query also limits labor-relation status to the
        // ids loaded into LABORREL_STATUS.
        if ("hrpi_personf7query".equals(basedataEntityId) || "hrpi_depempf7query".equals(basedataEntityId) || "hrpi_employeef7query".equals(basedataEntityId)) {
            qFilters.add(new QFilter("datastatus", "=", "1"));
            if ("hrpi_depempf7query".equals(basedataEntityId)) {
                qFilters.add(new QFilter("otclassify", "=", HIESConstant.OTCLASSIFY_1010));
            }else if ("hrpi_employeef7query".equals(basedataEntityId)) {
                qFilters.add(new QFilter("businessstatus", "=", "1"));
                qFilters.add(new QFilter("islatestrecord", "=", "1"));
                qFilters.add(new QFilter("hrpi_empposorgrel.businessstatus", "=", "1"));
                qFilters.add(new QFilter("hrpi_empposorgrel.iscurrentversion", "=", "1"));
            } else if ("hrpi_personf7query".equals(basedataEntityId)) {
                qFilters.add(new QFilter("hrpi_empentrel.islatestrecord", "=", "1"));
                qFilters.add(new QFilter("hrpi_empposorgrel.empposing", "=", "1"));
                qFilters.add(new QFilter("hrpi_empentrel.laborrelstatus", "in", LABORREL_STATUS));
                qFilters.add(new QFilter("hrpi_empposorgrel.businessstatus", "=", "1"));
            }
        }
        MethodUtil.printQfilters(qFilters.toArray(new QFilter[0]), "f7Query_getDefaultQFilter_" + basedataEntityId);
        return qFilters;
    }

    /**
     * 关联引用单据的默认过滤条件
     * - 按单据编号匹配
     * - 仅引用已审核数据时，过滤单据状态为已审核
     * - 字段配置的过滤条件
     *
     * @param distinctionWrapping
     * @param values
     * @return
     */
    public static QFilter[] getRefBillDefaultQFilter(DistinctionWrapping distinctionWrapping, Set<String> values) {
        List<QFilter> qFilters = new ArrayList<>();
        // Referenced bills are matched by bill number against the given values.
        qFilters.add(new QFilter("billno", "in", values));
        // The status condition is added only when the field is set to show audited data only and
        // the bill type has a stored billstatus field.
        if (distinctionWrapping.getProperty().isShowOnlyAudited() && ImportServiceHelper.hasBillStatus(distinctionWrapping.getBdType())) {
            qFilters.add(new QFilter("billstatus", "=", "C"));
        }
        // 自定义条件
        QFilter confQFilter = DataValidateServiceHelper.getF7BdCondQFilter(distinctionWrapping.getEntityId(),
                distinctionWrapping.getProperty());
        if (!ObjectUtils.isEmpty(confQFilter)) {
            qFilters.add(confQFilter);
        }

        QFilter[] filters = qFilters.toArray(new QFilter[0]);
        MethodUtil.printQfilters(filters, "Query_getRefBillDefaultQFilter_" + distinctionWrapping.getBdType());
        return filters;
    }

    /**
     * 是否有初始化状态字段
     *
     * @param basedataEntityId
     * @return
     */
    private static boolean hasInitstatus(String basedataEntityId) {
        // A field counts only when its alias is non-blank; an initstatus property without an alias
        // makes this return false.
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(basedataEntityId);
        return mainType.getProperties().stream().filter(field -> StringUtils.isNotBlank(field.getAlias()))
                .map(f -> f.getName()).anyMatch(f -> f.equals("initstatus"));
    }

    /**
     * 是否有状态字段
     *
     * @param basedataEntityId
     * @return
     */
    private static boolean hasBillStatus(String basedataEntityId) {
        // Same rule as hasInitstatus: billstatus counts only when it has a non-blank alias.
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(basedataEntityId);
        return mainType.getProperties().stream().filter(field -> StringUtils.isNotBlank(field.getAlias()))
                .map(f -> f.getName()).anyMatch(f -> f.equals("billstatus"));
    }

    /**
     * 是否历史版本模型
     *
     * @param basedataEntityId
     * @return
     */
    public static boolean hasHis(String basedataEntityId) {
        // History-model means the entity's inheritance template is either the linear or the
        // non-linear time-sequence template.
        String entityType = HisCommonService.getInstance().entityInhRelation(basedataEntityId);
        return EnumEntityTpl.LINETIMESEQ_TPL.getNumber().equals(entityType)
                || EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber().equals(entityType);
    }

    /**
     * 是否是单据
     *
     * @param entityId
     * @return
     */
    public static boolean isBillEntityType(String entityId) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        // A type that is a base data entity type is reported as not a bill, even when it is also a
        // BillEntityType.
        if (dataEntityType instanceof BillEntityType && !(dataEntityType instanceof BasedataEntityType)) {
            return true;
        }
        return false;
    }

    /**
     * 是否含有多版本基础资料字段
     *
     * @param basedataEntityId
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public static boolean isContainHisModelBD(String basedataEntityId) {
        // Scans every field of the entity and returns at the first single- or multi-value
        // history-model base data field.
        Map<String, IDataEntityProperty> allFields = MetadataServiceHelper.getDataEntityType(basedataEntityId).getAllFields();
        for (Map.Entry<String, IDataEntityProperty> entityPropertyEntry : allFields.entrySet()) {
            IDataEntityProperty value = entityPropertyEntry.getValue();
            if (value instanceof HisModelBasedataProp || value instanceof MulHisModelBasedataProp) {
                return true;
            }
        }
        // 未找到的情况下
        return false;
    }

    public static Map<String, String> getCountries() {
        ORM orm = ORM.create();
        // Only enabled countries are read, in ascending id order.
        List<DynamicObject> dynamicObjects = orm.query("bd_country", "id,number,areacode,twocountrycode", new QFilter[]{new QFilter("enable", "=", "1")}, "id asc");
        Map<String, String> countries = new HashMap<>(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Each country adds two keys, its area code and its two-letter code, both mapping to
            // its number. A code shared by two countries keeps the later one's number.
            countries.put(dynamicObject.getString("areacode"), dynamicObject.getString("number"));
            countries.put(dynamicObject.getString("twocountrycode"), dynamicObject.getString("number"));
        }
        return countries;
    }

    /**
     * 获取字段值
     *
     * @param valueJson
     * @param baseDataFormatValue
     * @param bdFieldMainPropName
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public static Object getPutWhereKey(JSONObject valueJson, String baseDataFormatValue,
                                        Map<String, Object> bdFieldMainPropName) {
        // A null value yields an empty string rather than null.
        if (valueJson == null) {
            return "";
        }
        // For number_name the result is number, separator and name joined. For example, number
        // "D01", $bdSplit "_" and name "HR" give "D01_HR", and a missing part contributes an empty
        // string.
        if ("number_name".equalsIgnoreCase(baseDataFormatValue)) {
            String realNumber = (String) bdFieldMainPropName.get("number");
            String realName = (String) bdFieldMainPropName.get("name");
            return valueJson.getOrDefault(realNumber, "").toString() + valueJson.getOrDefault("$bdSplit", "").toString()
                    + valueJson.getOrDefault(realName, "").toString();
        } else {
            // Otherwise the format's mapping decides the result: a String gives the field name to
            // read, a LongProp reads "id" as a long, a TextProp reads "id" as text, and any other
            // value returns null.
            Object val = bdFieldMainPropName.get(baseDataFormatValue);
            if (val instanceof String) {
                return valueJson.getString((String) val);
            } else if (val instanceof LongProp) {
                // Long.parseLong throws NumberFormatException when "id" is missing or not numeric.
                return Long.parseLong(valueJson.getString("id"));
            } else if (val instanceof TextProp) {
                return valueJson.getString("id");
            }
        }
        return null;
    }

    /**
     * 通过pkId批量加载dynamicObject
     *
     * @param ids          pkId
     * @param entityNumber 实体ID
     * @return
     */
    public static DynamicObject[] loadDynamicObjects(List<Object> ids, String entityNumber) {
        // Loads by primary keys using the entity's cached type; the result is whatever
        // BusinessDataServiceHelper.load returns for those ids.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityNumber);
        return BusinessDataServiceHelper.load(ids.toArray(), type);
    }

    /**
     * 获取实体的有权限组织
     *
     * @param entityId 实体ID
     * @param appId    应用标识
     * @return
     */
    public static HasPermOrgResult getEntityHasPermOrg(String entityId, String appId) {
        // 获取实体的组织视图类型
        String orgViewType = PermCommonUtil.getPermOrgViewScheme(entityId);
        // Permission organizations of the current user under the entity's organization view
        // scheme, queried with the fixed item string passed last.
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), orgViewType, appId, entityId,
                "47150e89000000ac");
    }

    public static List<Long> getEntityHasPermOrgId(String entityId) {
        // 获取实体的组织视图类型
        String orgViewType = PermCommonUtil.getPermOrgViewScheme(entityId);
        // Returns every organization of the entity's view scheme; no user is passed, so no user
        // permission is applied.
        return OrgUnitServiceHelper.getAllOrg(orgViewType);

    }

    /**
     * 按照业务，验证组织的功能特性是否合法
     *
     * @param orgID
     * @param orgFunction
     * @return
     */
    public static boolean checkOrgFunction(Long orgID, String orgFunction) {
        OrgService service = new OrgService();
        // A new OrgService is created on each call.
        return service.checkOrgFunction(orgID, orgFunction);
    }

    public static QFilter getMainOrgQfilter(List<Long> orgIds) {
        // An empty list gives an "in" condition with no values.
        return new QFilter("id", "in", orgIds);
    }

    /**
     * 根据基础资料属性，生成权限规则过滤条件
     *
     * @param entityId
     * @param appId
     * @param permItemId
     * @param prop
     * @return
     */
    public static QFilter getDataRuleForBdProp(String entityId, String appId, String permItemId,
                                               IDataEntityProperty prop) {
        // The property name is passed before the permission item id, which is the reverse of this
        // method's parameter order.
        return DataValidateServiceHelper.getDataRuleForBdProp(entityId, appId, prop.getName(),
                permItemId);
    }

    /***
     * 智能加载DynamicObjectArray
     *  - 唯一键为单一字段时，合并为in条件查询
     *  - 查询失败且条件较多时，拆分查询
     *
     * @param qFilterList   构建查询条件
     * @param commonFilters 通用查询条件
     * @return DynamicObject[]
     */
    private static List<DynamicObject[]> smartLoadDynamicObjectArray(String entityId, List<QFilter> qFilterList,
                                                                     List<QFilter> commonFilters, DataValidateParams dataValidateParams) {

        List<DynamicObject[]> listDys = new LinkedList<>();
        // With no conditions no query runs and an empty list is returned.
        if (ObjectUtils.isEmpty(qFilterList)) {
            return listDys;
        }
        // Configured unique field names for the entity as a comma-separated string; more than one
        // name means the key is composite.
        String tempUniValStr = dataValidateParams.getImportStart().getImportContext().getEntityIdToUniqueValMap()
                .get(entityId);

        // 判断唯一键是否为单一字段
        String entityExtUniqueVal = null;
        if (ObjectUtils.isNotEmpty(dataValidateParams.getEntityExtUniqueValMap())) {
            entityExtUniqueVal = dataValidateParams.getEntityExtUniqueValMap().get(entityId);
        }
        boolean isSingleUniqueVal = true;
        // The key counts as single only when there are no extra unique fields and at most one
        // configured field.
        if (ObjectUtils.isNotEmpty(entityExtUniqueVal)
                || StringUtils.split(tempUniValStr, ",").length > 1) {
            isSingleUniqueVal = false;
        }
        List<Object> temps = parseSingleUniqueValQFilter(qFilterList, isSingleUniqueVal);
        QFilter qFilter = null;
        // 检查到是单一值 并且能解析出并集
        if (CollectionUtils.isNotEmpty(temps)) {
            // Same-field conditions are merged into one "in" list. For example, number=A, number=B
            // and number=C become number in (A,B,C), using the property of the first filter.
            qFilter = new QFilter(qFilterList.get(0).getProperty(), "in", temps);
        } else {
            // 构建OR条件语句
            for (QFilter qf : qFilterList) {
                if (qFilter == null) {
                    qFilter = qf.copy();
                } else {
                    qFilter.or(qf);
                }
            }
        }

        // 如果初始化qFilter失败，避免后续报错，添加此条件
        if (qFilter == null) {
            // A constant always-false condition makes the query return nothing instead of failing.
            qFilter = new QFilter("1", "!=", 1);
        }

        // qFilter构建成功，拼装成集合条件
        List<QFilter> tempList = new ArrayList<>(2);
        tempList.add(qFilter);
        // The common filters, such as current version or billstatus, are applied with AND next to
        // the combined condition.
        if (CollectionUtils.isNotEmpty(commonFilters)) {
            tempList.addAll(commonFilters);
        }

        // 数据查询
        try {
            MethodUtil.printQfilters(tempList.toArray(new QFilter[0]),
                    "smartLoadDy_load_tempList_" + entityId);
            // The load time is recorded in the import monitor under a key that includes the
            // entity.
            long start = System.currentTimeMillis();
            DynamicObject[] dynamicObjects = new HRBaseServiceHelper(entityId)
                    .loadDynamicObjectArray(
                            tempList.toArray(new QFilter[0]));
            dataValidateParams.getImportStart().getMonitor().addExistsValidatorStat("smartLoadDy_load_" + entityId,
                    System.currentTimeMillis() - start, false);
            listDys.add(dynamicObjects);
        } catch (Throwable e) {
            LOGGER.info("smartLoadDynamicObjectArray_qFilterList.size=" + qFilterList.size());
            // 条件较少时直接抛出，否则将条件一分为二后分别查询
            if (qFilterList.size() < 100) {
                throw e;
            }

            List<List<QFilter>> averageAssignList = MethodUtil.averageAssign(qFilterList, 2);
            averageAssignList.forEach(list -> {
                List<DynamicObject[]> subDys = smartLoadDynamicObjectArray(entityId, list, commonFilters,
                        dataValidateParams);
                // Each half adds its own arrays, so the caller receives one array per successful
                // query.
                listDys.addAll(subDys);
            });
        }
        return listDys;
    }

    /**
     * 解析单一属性的qFilter集合,联合查询转换成in条件
     *
     * @param qFilterList      qFilter集合
     * @param isSingleUniqueVal 是否是单一字段查询
     * @return
     */
    private static List<Object> parseSingleUniqueValQFilter(List<QFilter> qFilterList,
                                                            boolean isSingleUniqueVal) {
        List<Object> temps = new LinkedList<>();
        AtomicBoolean singleQFilter = new AtomicBoolean(true);
        // Values are collected only for a single-field key; otherwise the empty list makes the
        // caller fall back to OR.
        if (isSingleUniqueVal) {

            qFilterList.forEach(qFilter -> {
                // A filter with nested parts holds more than one condition, so its value is not
                // collected.
                if (qFilter.getNests(true).size() > 0) {
                    singleQFilter.set(false);
                    return;
                }
                temps.add(qFilter.getValue());
            });
        }

        if (!singleQFilter.get()) {
            return new LinkedList<>();
        }
        return temps;
    }

    /***
     * 添加基础资料属性信息
     *
     * @param property
     * @param baseDataFormatValue
     * @param uniqueKeyBuilder
     * @param key
     */
    @ExcludeFromJacocoGeneratedReport
    private static void addBasedataPropAttrs(DynamicProperty property, String baseDataFormatValue,
                                             List<String> uniqueKeyBuilder, String key) {
        // Query-type properties use the literal sub-fields number and name, while other base data
        // uses the entity's mapped main-property names.
        if (property instanceof QueryProp) {
            switch (baseDataFormatValue) {
                case "number":
                    uniqueKeyBuilder.add(key.concat(".").concat("number"));
                    break;
                case "name":
                    uniqueKeyBuilder.add(key.concat(".").concat("name"));
                    break;
                case "number_name":
                    // For number_name the name path is added before the number path; both row
                    // strings and database strings are built in this order, so it must stay the
                    // same for both.
                    uniqueKeyBuilder.add(key.concat(".").concat("name"));
                    uniqueKeyBuilder.add(key.concat(".").concat("number"));
                    break;
                // An unknown format adds nothing, so the field is left out of the unique key
                // completely.
                default:
                    break;
            }
        } else {

            // Callers pass only properties that passed the BasedataProp test, so this cast holds
            // for them.
            BasedataProp bdProp = (BasedataProp) property;
            Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(bdProp.getComplexType().getName());
            String number = (String) bdMainProp.get("number");
            String name = (String) bdMainProp.get("name");
            switch (baseDataFormatValue) {
                case "number":
                    uniqueKeyBuilder.add(key.concat(".").concat(number));
                    break;
                case "name":
                    uniqueKeyBuilder.add(key.concat(".").concat(name));
                    break;
                case "number_name":
                    uniqueKeyBuilder.add(key.concat(".").concat(name));
                    uniqueKeyBuilder.add(key.concat(".").concat(number));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 是否是业务单元基础资料
     *
     * @param entityId
     * @return
     */
    public static boolean isBuBaseData(String entityId) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        // True only when the entity has a top-level property named useorg that is an organization
        // property.
        IDataEntityProperty property = dataEntityType.getProperties().get("useorg");
        return property instanceof OrgProp;
    }

    /**
     * 设置使用组织
     *
     * @param dynamicObjects
     */
    public static void setUseOrgFieldValue(DynamicObject[] dynamicObjects) {
        // Both the use organization and the org field of each object are set to its create
        // organization.
        for (DynamicObject dy : dynamicObjects) {
            dy.set("useorg", dy.get("createorg"));
            dy.set("org", dy.get("createorg"));
        }
    }
}
