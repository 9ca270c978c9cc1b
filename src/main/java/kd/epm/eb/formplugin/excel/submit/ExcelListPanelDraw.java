package kd.epm.eb.formplugin.excel.submit;

import kd.bos.form.IFormView;
import kd.epm.eb.formplugin.task.command.ListPanelDraw;

/**
 * The task list of a commit from the Excel add-in, built from the values kept in the page cache.
 */
public class ExcelListPanelDraw extends ListPanelDraw {

    /**
     * The arguments go unchanged to ListPanelDraw. The ids come as strings, and formView supplies
     * the page cache the values are read from.
     */
    public ExcelListPanelDraw(Long modelId, String userRole, String taskListIdStr, String orgIdStr, String taskIdStr,
            String filterState, IFormView formView, boolean isRoot) {
        super(modelId, userRole, taskListIdStr, orgIdStr, taskIdStr, filterState, formView, isRoot);
    }
}
