/*
 * Collects what the Excel add-in sends to open a report: the report's base info, the sheet range
 * to start and end at, a cell value, dimension filters, a data unit, a page cache id, a target
 * dimension and a dimension-member map. It is a plain bean with a getter and setter per field.
 * Every setter keeps the reference it is given, so later changes to a passed map show through the
 * getters.
 */
package kd.epm.eb.formplugin.excel.excelEntity.report;

import java.util.Map;

public class ExcelOpenReportParams {

    private ExcelReportList.ExcelReportBaseInfo baseInfo;

    /**
     * Start column and row are primitive ints, so an unset start reads as 0 rather than missing.
     */
    private int startcol;

    private int startrow;

    private Object value;

    private Map<String, Long> dimFilterParams;

    private String dataUnit;

    private String pageCacheId;

    private String targetDim;

    private Map<String, String> dimMember;

    /**
     * End row and column are Integer, unlike the start fields, so a caller can leave the end open
     * and read it back as null.
     */
    private Integer endrow;

    private Integer endcol;

    public ExcelReportList.ExcelReportBaseInfo getBaseInfo() {
        return baseInfo;
    }

    public int getStartcol() {
        return startcol;
    }

    public int getStartrow() {
        return startrow;
    }

    public Object getValue() {
        return value;
    }

    public Map<String, Long> getDimFilterParams() {
        return dimFilterParams;
    }

    public String getDataUnit() {
        return dataUnit;
    }

    public String getPageCacheId() {
        return pageCacheId;
    }

    public String getTargetDim() {
        return targetDim;
    }

    public Map<String, String> getDimMember() {
        return dimMember;
    }

    public Integer getEndrow() {
        return endrow;
    }

    public Integer getEndcol() {
        return endcol;
    }

    public void setBaseInfo(ExcelReportList.ExcelReportBaseInfo baseInfo) {
        this.baseInfo = baseInfo;
    }

    public void setStartcol(int startcol) {
        this.startcol = startcol;
    }

    public void setStartrow(int startrow) {
        this.startrow = startrow;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setDimFilterParams(Map<String, Long> dimFilterParams) {
        this.dimFilterParams = dimFilterParams;
    }

    public void setDataUnit(String dataUnit) {
        this.dataUnit = dataUnit;
    }

    public void setPageCacheId(String pageCacheId) {
        this.pageCacheId = pageCacheId;
    }

    public void setTargetDim(String targetDim) {
        this.targetDim = targetDim;
    }

    public void setDimMember(Map<String, String> dimMember) {
        this.dimMember = dimMember;
    }

    public void setEndrow(Integer endrow) {
        this.endrow = endrow;
    }

    public void setEndcol(Integer endcol) {
        this.endcol = endcol;
    }
}
