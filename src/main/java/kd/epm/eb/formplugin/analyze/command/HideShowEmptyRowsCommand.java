package kd.epm.eb.formplugin.analyze.command;

public class HideShowEmptyRowsCommand {

    public HideShowEmptyRowsCommand() {
    }

    public HideShowEmptyRowsCommand(Object object) {
    }

    public Object setCacheSMAfterExecute(boolean flag) {
        return null;
    }
}
