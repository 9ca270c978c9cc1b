package kd.epm.eb.formplugin.reportscheme.command;

import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;

public class SaveCommand {

    public SaveCommand() {
    }

    public void execute(ReportPreparationListPlugin reportPreparationListPlugin) {
    }
}
