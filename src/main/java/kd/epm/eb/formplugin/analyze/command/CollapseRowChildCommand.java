package kd.epm.eb.formplugin.analyze.command;

import kd.epm.eb.formplugin.analyze.DiffAnalyzeMenuActions;
import kd.epm.eb.formplugin.analyze.DiffAnalyzePlugin;

public class CollapseRowChildCommand {

    public CollapseRowChildCommand() {
    }

    public CollapseRowChildCommand(Object startRow, Object spreadManager, Object object) {
    }

    public void execute(DiffAnalyzeMenuActions diffAnalyzeMenuActions) {
    }

    public void execute(DiffAnalyzePlugin diffAnalyzePlugin) {
    }
}
