// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.rangedefined;

public class Shortcut {

    public Shortcut() {
    }

    public Shortcut(String string, String string2, boolean flag, boolean flag2, boolean flag3, boolean flag4) {
    }
}
