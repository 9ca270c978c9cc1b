// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.rangedefined;

public class Shortcut {

    public Shortcut() {
    }

    public Shortcut(String commandName, String key, boolean ctrl, boolean shift, boolean alt, boolean meta) {
    }
}
