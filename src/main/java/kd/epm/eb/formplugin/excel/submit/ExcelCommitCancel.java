package kd.epm.eb.formplugin.excel.submit;

import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;

public class ExcelCommitCancel {

    public ExcelCommitCancel() {
    }

    public ExcelCommitCancel(IBgTaskExecutePlugin formPlugin) {
    }
}
