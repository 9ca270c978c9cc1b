package kd.epm.eb.formplugin.task.command;

import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;

public class ShowInfoCommand {

    public ShowInfoCommand() {
    }

    public ShowInfoCommand(String itemKey) {
    }

    public void execute(BgTaskExecutePlugin bgTaskExecutePlugin) {
    }

    public void execute(IBgTaskExecutePlugin taskPlugin) {
    }
}
