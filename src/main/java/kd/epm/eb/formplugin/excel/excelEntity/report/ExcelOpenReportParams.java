package kd.epm.eb.formplugin.excel.excelEntity.report;

import java.util.Map;

public class ExcelOpenReportParams {

    public ExcelReportList.ExcelReportBaseInfo getBaseInfo() {
        return null;
    }

    public int getStartcol() {
        return 0;
    }

    public int getStartrow() {
        return 0;
    }

    public Object getValue() {
        return null;
    }

    public Map<String, Long> getDimFilterParams() {
        return null;
    }

    public Object getDataUnit() {
        return null;
    }

    public Object getPageCacheId() {
        return null;
    }

    public String getTargetDim() {
        return null;
    }

    public Object getDimMember() {
        return null;
    }

    public Object getEndrow() {
        return null;
    }

    public Object getEndcol() {
        return null;
    }
}
