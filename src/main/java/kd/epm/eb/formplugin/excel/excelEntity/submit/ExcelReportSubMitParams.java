package kd.epm.eb.formplugin.excel.excelEntity.submit;

import java.util.List;
import java.util.Map;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList;

public class ExcelReportSubMitParams {

    public List<ExcelReportList> getExcelReportLists() {
        return null;
    }

    public Object getSubmitType() {
        return null;
    }

    public String getBtnName() {
        return null;
    }

    public Object getPageCacheId() {
        return null;
    }

    public Map<String, String> getDimFilterParams() {
        return null;
    }
}
