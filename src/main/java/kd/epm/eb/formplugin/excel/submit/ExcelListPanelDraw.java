package kd.epm.eb.formplugin.excel.submit;

public class ExcelListPanelDraw {

    public ExcelListPanelDraw() {
    }

    public ExcelListPanelDraw(Long modelId, String userRole, Object object, Object object2, Object object3, Object object4, Object formView, boolean flag) {
    }
}
