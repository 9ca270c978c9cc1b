package kd.epm.eb.formplugin.task.command;

import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;

public class BgCurrencyConvertCommand {

    public BgCurrencyConvertCommand() {
    }

    public BgCurrencyConvertCommand(String string) {
    }

    public void execute(BgTaskExecutePlugin bgTaskExecutePlugin) {
    }

    public void execute(IBgTaskExecutePlugin formPlugin) {
    }
}
