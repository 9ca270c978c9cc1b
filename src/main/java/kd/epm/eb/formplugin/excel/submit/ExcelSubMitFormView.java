package kd.epm.eb.formplugin.excel.submit;

import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;

public class ExcelSubMitFormView {

    public ExcelSubMitFormView() {
    }

    public ExcelSubMitFormView(ExcelSpreadContainer spreadContainer) {
    }
}
