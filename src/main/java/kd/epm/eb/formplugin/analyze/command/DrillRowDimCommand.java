package kd.epm.eb.formplugin.analyze.command;

import kd.epm.eb.formplugin.analyze.DiffAnalyzeMenuActions;

public class DrillRowDimCommand {

    public DrillRowDimCommand() {
    }

    public DrillRowDimCommand(int row, String dimNumber, String memNumber, Object index, Object spreadManager, Object scheme) {
    }

    public void execute(DiffAnalyzeMenuActions diffAnalyzeMenuActions) {
    }
}
