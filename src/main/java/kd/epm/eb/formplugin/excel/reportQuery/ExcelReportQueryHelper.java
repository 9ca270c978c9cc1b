package kd.epm.eb.formplugin.excel.reportQuery;

import java.util.List;
import java.util.Map;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.ExcelViewSolution;

public class ExcelReportQueryHelper {

    public ExcelReportQueryHelper() {
    }

    public List<ExcelViewSolution> getSolutionList(Map param) {
        return null;
    }
}
