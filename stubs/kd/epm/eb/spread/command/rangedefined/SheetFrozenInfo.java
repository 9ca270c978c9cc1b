// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.rangedefined;

public class SheetFrozenInfo {

    public SheetFrozenInfo() {
    }

    public SheetFrozenInfo(Object frozenRow, Object object2, Object frozenCol, Object object4) {
    }
}
