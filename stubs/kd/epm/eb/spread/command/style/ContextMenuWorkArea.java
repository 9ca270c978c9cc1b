// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.style;

public class ContextMenuWorkArea {

    public ContextMenuWorkArea() {
    }

    public Object setViewport(boolean viewport) {
        return null;
    }

    public Object setViewport(Boolean viewport) {
        return null;
    }
}
