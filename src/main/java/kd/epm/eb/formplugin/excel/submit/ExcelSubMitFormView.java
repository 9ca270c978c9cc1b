package kd.epm.eb.formplugin.excel.submit;

import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.formplugin.excel.ExcelFormView;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;

/**
 * The view a submit from the Excel add-in runs in; see {@link ExcelFormView}. Its data model is an
 * {@link ExcelSubMitIDataModel}: the header values the submit sets and reads.
 */
public class ExcelSubMitFormView extends ExcelFormView {

    /**
     * Each view creates its own model, so header values set during a submit last only as long as
     * that view.
     */
    private final IDataModel model = new ExcelSubMitIDataModel();

    public ExcelSubMitFormView() {
        super(null);
    }

    public ExcelSubMitFormView(ExcelSpreadContainer spreadContainer) {
        super(spreadContainer);
    }

    /**
     * Replaces the base view's model, so submit code can read and write header values without a
     * form.
     */
    @Override
    public IDataModel getModel() {
        return model;
    }
}
