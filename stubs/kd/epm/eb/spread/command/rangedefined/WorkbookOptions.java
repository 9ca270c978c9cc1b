// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.rangedefined;

public class WorkbookOptions {

    public WorkbookOptions() {
    }

    public void setGrayAreaBackColor(String color) {
    }

    public void setClipBoardOptions(int value) {
    }

    public void setAllowContextMenu(boolean allowContextMenu) {
    }
}
