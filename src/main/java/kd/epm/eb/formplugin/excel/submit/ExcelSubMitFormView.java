package kd.epm.eb.formplugin.excel.submit;

import kd.epm.eb.formplugin.excel.ExcelFormView;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;

/**
 * The view a submit from the Excel add-in runs in; see {@link ExcelFormView}.
 */
public class ExcelSubMitFormView extends ExcelFormView {

    public ExcelSubMitFormView() {
        super(null);
    }

    public ExcelSubMitFormView(ExcelSpreadContainer spreadContainer) {
        super(spreadContainer);
    }
}
