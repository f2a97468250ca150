/*
 * Static helpers shared by the validators. They build localized row errors from numeric codes, map
 * an operation type to a permission item, and collect rule-variable values from a bill's fields.
 * They also reject updates to records not in state A and fetch base-data filters and data rules,
 * using the current user from RequestContext.
 */
package kd.hr.impt.core.validate.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.core.init.ImportContext;

/**
 * 数据校验公共服务
 */
public class DataValidateServiceHelper {

    /**
     * 按错误编码写入行错误
     *
     * @param code       错误编码
     * @param importLog  导入日志
     * @param sheetName  sheet名
     * @param startIndex 开始行
     * @param endIndex   结束行
     * @param index      错误行
     * @param args       错误信息的参数
     */
    public static void writeRowErrorLog(int code, ImportLog importLog, String sheetName, int startIndex, int endIndex,
                                        int index, Object... args) {
        // The template is loaded first, so an unknown code throws IllegalArgumentException before
        // anything is logged. Formatting uses Locale.ROOT: code 24 with args 5, "org", "O2" fills
        // the column, title and value placeholders in that order. Fewer args than placeholders
        // throw MissingFormatArgumentException, and extra args are ignored.
        String tip = String.format(Locale.ROOT, getErrorTip(code), args);
        // The error keeps a reference to the same log it is added to.
        importLog.addRowErrorLog(new ImportRowErrorLog(sheetName, startIndex, endIndex, index, tip, importLog));
    }

    private static String getErrorTip(int code) {
        // Codes 10, 11, 13 and 20 take no arguments; 24 takes three, 27 two, 31 one and 32 two.
        switch (code) {
            case 10:
                return ResManager.loadKDString("已取消该条数据入库。原因:待删除的数据不满足数据规则权限，请检查。",
                        "DataValidateServiceHelper_10", "hrmp-hies-import");
            case 11:
                return ResManager.loadKDString("已取消该条数据入库。原因:数据不满足数据规则权限，请检查。",
                        "DataValidateServiceHelper_11", "hrmp-hies-import");
            case 13:
                return ResManager.loadKDString("已取消该条数据入库。原因:数据库中的单据不是暂存状态，不能更新，请检查。",
                        "DataValidateServiceHelper_13", "hrmp-hies-import");
            case 20:
                return ResManager.loadKDString("已取消该条数据入库。原因:分录id为空或不属于该数据，请检查。",
                        "DataValidateServiceHelper_20", "hrmp-hies-import");
            case 24:
                return ResManager.loadKDString("已取消该条数据入库。原因:第%1$s列“%2$s”的值“%3$s”没有数据规则权限，请检查。",
                        "DataValidateServiceHelper_24", "hrmp-hies-import");
            case 27:
                return ResManager.loadKDString("已取消该条数据入库。原因:字段“%1$s”的默认值“%2$s”没有数据规则权限，请检查。",
                        "DataValidateServiceHelper_27", "hrmp-hies-import");
            case 31:
                return ResManager.loadKDString("已取消该条数据入库。原因:分录id“%1$s”在数据库中已存在，请检查。",
                        "DataValidateServiceHelper_31", "hrmp-hies-import");
            case 32:
                return ResManager.loadKDString("已取消该条数据入库。原因:分录id“%1$s”与源文件第%2$s行数据重复，请检查。",
                        "DataValidateServiceHelper_32", "hrmp-hies-import");
            default:
                throw new IllegalArgumentException(String.valueOf(code));
        }
    }

    /**
     * 操作类型对应的权限项
     *
     * @param opType 操作类型
     * @return 权限项
     */
    public static String getPermissionStatus(String opType) {
        // "new" gives "add" and "delete" gives "delete"; anything else, including "update" and
        // null, gives "modify".
        if ("new".equals(opType)) {
            return "add";
        }
        return "delete".equals(opType) ? "delete" : "modify";
    }

    /**
     * 字段是规则变量时记录其值；基础资料字段记录规则用到的属性值，如org.number
     *
     * @param entityId  实体ID
     * @param vars      规则变量
     * @param varValues 规则变量的值
     * @param entry     字段及其值
     */
    public static void containsKey(String entityId, Set<String> vars, Map<String, Object> varValues,
                                   Map.Entry<String, Object> entry) {
        String fieldKey = entry.getKey();
        // An exact match stores the field's own value, whether it is a scalar or a base-data
        // object.
        if (vars.contains(fieldKey)) {
            varValues.put(fieldKey, entry.getValue());
        }
        if (entry.getValue() instanceof JSONObject) {
            JSONObject bdJson = (JSONObject) entry.getValue();
            // The prefix includes the dot, so "organization.number" is not taken for field "org".
            // getLastKey reads only the last segment: with vars {org.number} and org = {id:11,
            // number:"O1"}, varValues gets org.number → "O1". A deeper var such as
            // org.parent.number would also read "number" from this same object.
            vars.stream().filter(var -> var.startsWith(fieldKey + "."))
                    .forEach(var -> varValues.put(var, bdJson.get(MethodUtil.getLastKey(var))));
        }
    }

    /**
     * 单据状态校验：数据库中的单据不是暂存状态(A)时不能更新
     *
     * @param billDataList  导入的单据
     * @param importContext 导入上下文
     * @param existsDy      数据库中的单据，新增时为null
     */
    public static void dealBillstatusJudge(List<ImportBillData> billDataList, ImportContext importContext,
                                           DynamicObject existsDy) {
        // Returns without an error for a new bill, an entity without billstatus, or a record in
        // state "A".
        if (existsDy == null || !existsDy.containsProperty("billstatus") || "A".equals(existsDy.getString("billstatus"))) {
            return;
        }
        // Otherwise every bill in the list gets error 13, reported on its start row.
        billDataList.forEach(billData -> writeRowErrorLog(13, importContext.getImportLog(), billData.getSheetName(),
                billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex()));
    }

    /**
     * 基础资料字段配置的过滤条件
     *
     * @param entityId 实体ID
     * @param prop     基础资料字段
     * @return 过滤条件，没有时为null
     */
    public static QFilter getF7BdCondQFilter(String entityId, IDataEntityProperty prop) {
        // Any property that is not a BasedataProp gives null.
        return prop instanceof BasedataProp ? ((BasedataProp) prop).getFilter() : null;
    }

    /**
     * 当前用户在基础资料字段上的数据规则
     *
     * @param entityId   实体ID
     * @param appId      应用标识
     * @param propName   基础资料字段
     * @param permItemId 权限项
     * @return 过滤条件，没有时为null
     */
    public static QFilter getDataRuleForBdProp(String entityId, String appId, String propName, String permItemId) {
        // Looked up for the user of the current request.
        return PermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(), appId, entityId,
                propName, permItemId);
    }
}
