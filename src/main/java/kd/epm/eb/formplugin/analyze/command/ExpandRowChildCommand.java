package kd.epm.eb.formplugin.analyze.command;

import kd.epm.eb.formplugin.analyze.DiffAnalyzeMenuActions;
import kd.epm.eb.formplugin.analyze.DiffAnalyzePlugin;

public class ExpandRowChildCommand {

    public ExpandRowChildCommand() {
    }

    public ExpandRowChildCommand(Object startRow, Object index, Object spreadManager, Object scheme) {
    }

    public void execute(DiffAnalyzeMenuActions diffAnalyzeMenuActions) {
    }

    public void execute(DiffAnalyzePlugin diffAnalyzePlugin) {
    }
}
