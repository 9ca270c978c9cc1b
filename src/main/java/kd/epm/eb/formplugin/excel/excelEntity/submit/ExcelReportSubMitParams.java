/*
 * Carries a submit request from the add-in: the reports to submit as ExcelReportList entries, a
 * submit type, a button name, a page cache id and dimension filters. Each field has a getter and
 * setter that pass values through unchanged.
 */
package kd.epm.eb.formplugin.excel.excelEntity.submit;

import java.util.List;
import java.util.Map;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList;

public class ExcelReportSubMitParams {

    private List<ExcelReportList> excelReportLists;

    private Object submitType;

    private String btnName;

    private String pageCacheId;

    /**
     * Filter values here are Strings, while ExcelOpenReportParams keeps its filters as Long, so
     * code moving filters between the two must convert.
     */
    private Map<String, String> dimFilterParams;

    public List<ExcelReportList> getExcelReportLists() {
        return excelReportLists;
    }

    public Object getSubmitType() {
        return submitType;
    }

    public String getBtnName() {
        return btnName;
    }

    public String getPageCacheId() {
        return pageCacheId;
    }

    public Map<String, String> getDimFilterParams() {
        return dimFilterParams;
    }

    public void setExcelReportLists(List<ExcelReportList> excelReportLists) {
        this.excelReportLists = excelReportLists;
    }

    public void setSubmitType(Object submitType) {
        this.submitType = submitType;
    }

    public void setBtnName(String btnName) {
        this.btnName = btnName;
    }

    public void setPageCacheId(String pageCacheId) {
        this.pageCacheId = pageCacheId;
    }

    public void setDimFilterParams(Map<String, String> dimFilterParams) {
        this.dimFilterParams = dimFilterParams;
    }
}
