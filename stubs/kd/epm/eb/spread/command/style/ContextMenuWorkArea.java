// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.style;

public class ContextMenuWorkArea {

    public ContextMenuWorkArea() {
    }

    public Object setViewport(boolean flag) {
        return null;
    }

    public Object setViewport(Boolean booleanValue) {
        return null;
    }
}
