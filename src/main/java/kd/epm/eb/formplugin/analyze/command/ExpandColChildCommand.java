package kd.epm.eb.formplugin.analyze.command;

import kd.epm.eb.formplugin.analyze.DiffAnalyzeMenuActions;
import kd.epm.eb.formplugin.analyze.DiffAnalyzePlugin;

public class ExpandColChildCommand {

    public ExpandColChildCommand() {
    }

    public ExpandColChildCommand(Object startCol, Object index, Object spreadManager, Object diffAnalyzeScheme) {
    }

    public void execute(DiffAnalyzeMenuActions diffAnalyzeMenuActions) {
    }

    public void execute(DiffAnalyzePlugin diffAnalyzePlugin) {
    }
}
