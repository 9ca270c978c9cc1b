package kd.epm.eb.formplugin.excel.excelEntity;

import java.util.List;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;

public class ExcelReportShowBizRuleBo extends ReportShowBizRuleBo {

    public void setExprPanels(List exprPanels) {
    }

    public void setMetricCellStyleInfo(String metricCellStyleInfo) {
    }
}
