/*
 * Holds one bill read from the import sheet: its entity data keyed by entity id, the sheet rows it
 * spans, and the operation and primary key worked out for it. ImportStart.start checks
 * getData().size() to choose between the simple and the compose analysis, and plugin event
 * arguments carry lists of these bills.
 */
package kd.hr.impt.common.dto;

import com.alibaba.fastjson.JSONObject;

/**
 * 从导入表格读取的一条单据数据
 */
public class ImportBillData {
    /**
     * 单据数据：key=实体ID，value=实体数据(JSONObject)或分录数据(JSONArray)
     */
    private JSONObject data = new JSONObject();
    /**
     * 操作类型：new、update、delete
     */
    private String opType;
    /**
     * Primary key of the matched record; ImportExample prints it after start() and never sets it
     * itself.
     */
    private Object pkId;
    private String mainEntityId;
    private String sheetName;
    private int billIndex;
    /**
     * Row range of the bill in the sheet. ImportExample sets start and end to the same row for a
     * one-row bill, and dealBillstatusJudge reports its error at startIndex.
     */
    private int startIndex;
    private int endIndex;
    /**
     * 单据引用的基础资料
     */
    private JSONObject allBaseDataJson = new JSONObject();

    /**
     * Returns the live object, so every holder of this bill sees changes made through it.
     */
    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public String getMainEntityId() {
        return mainEntityId;
    }

    public void setMainEntityId(String mainEntityId) {
        this.mainEntityId = mainEntityId;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public int getBillIndex() {
        return billIndex;
    }

    public void setBillIndex(int billIndex) {
        this.billIndex = billIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public JSONObject getAllBaseDataJson() {
        return allBaseDataJson;
    }

    public void setAllBaseDataJson(JSONObject allBaseDataJson) {
        this.allBaseDataJson = allBaseDataJson;
    }
}
