package kd.epm.eb.formplugin.excel;

import kd.bos.mvc.form.FormView;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;

/**
 * The view of a report opened from the Excel add-in: there is no browser page, so what the view
 * would show to the user is put into the spread container's answer under
 * {@link ExcelApiCommon#KEY_ERROR}.
 */
public class ExcelFormView extends FormView {

    private final Object spreadContainer;

    /**
     * Without a container, answer() drops every message.
     */
    public ExcelFormView() {
        this(null);
    }

    public ExcelFormView(Object spreadContainer) {
        this.spreadContainer = spreadContainer;
    }

    @Override
    public void showErrorNotification(Object message) {
        // Error, tip, success and plain messages all go under the same KEY_ERROR key.
        answer(message);
    }

    @Override
    public void showTipNotification(Object message) {
        answer(message);
    }

    @Override
    public void showSuccessNotification(Object message) {
        answer(message);
    }

    @Override
    public void showMessage(Object message) {
        answer(message);
    }

    /**
     * Only the message text is kept; the title and flag are ignored.
     */
    public void showMessage(String title, String message, boolean flag) {
        answer(message);
    }

    /**
     * Null messages are ignored, as is any container that is not an ExcelSpreadContainer. Other
     * values are stored as their String.valueOf text.
     */
    protected void answer(Object message) {
        if (message != null && spreadContainer instanceof ExcelSpreadContainer) {
            ((ExcelSpreadContainer) spreadContainer).getOperateMaps().put(ExcelApiCommon.KEY_ERROR, String.valueOf(message));
        }
    }
}
