package kd.epm.eb.formplugin.analyze.command;

import kd.epm.eb.formplugin.analyze.DiffAnalyzeMenuActions;
import kd.epm.eb.formplugin.analyze.DiffAnalyzePlugin;

public class CollapseColChildCommand {

    public CollapseColChildCommand() {
    }

    public CollapseColChildCommand(Object startCol, Object spreadManager, Object object, Object schemeConfig) {
    }

    public void execute(DiffAnalyzeMenuActions diffAnalyzeMenuActions) {
    }

    public void execute(DiffAnalyzePlugin diffAnalyzePlugin) {
    }
}
