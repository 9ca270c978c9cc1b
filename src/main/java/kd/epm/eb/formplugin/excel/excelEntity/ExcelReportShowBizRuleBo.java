/*
 * Adds expression panels and a metric cell style string to the inherited rule object. Both setters
 * store the value as given, the list by reference.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

import java.util.List;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;

public class ExcelReportShowBizRuleBo extends ReportShowBizRuleBo {

    private List exprPanels;

    private String metricCellStyleInfo;

    public void setExprPanels(List exprPanels) {
        this.exprPanels = exprPanels;
    }

    public void setMetricCellStyleInfo(String metricCellStyleInfo) {
        this.metricCellStyleInfo = metricCellStyleInfo;
    }
}
