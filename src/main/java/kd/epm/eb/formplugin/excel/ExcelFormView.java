package kd.epm.eb.formplugin.excel;

public class ExcelFormView {

    public ExcelFormView() {
    }

    public ExcelFormView(Object spreadContainer) {
    }

    public void showMessage(String title, String passiveCommitMsg, boolean flag) {
    }
}
