package kd.epm.eb.formplugin.excel.submit;

import kd.epm.eb.formplugin.approveBill.CommitCancel;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

/**
 * Cancels a commit made from the Excel add-in: the same rules as on the task page.
 */
public class ExcelCommitCancel extends CommitCancel {

    /**
     * Only forwards to CommitCancel, which holds all the checks and the cancel itself.
     */
    public ExcelCommitCancel(IBgTaskExecutePlugin formPlugin) {
        super(formPlugin);
    }
}
