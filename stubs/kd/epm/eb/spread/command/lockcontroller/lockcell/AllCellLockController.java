// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.lockcontroller.lockcell;

public class AllCellLockController implements kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl {

    public AllCellLockController() {
    }
}
