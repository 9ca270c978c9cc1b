// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.lockcontroller.lockcell;

public class AdjustDecomposeCellLockController implements kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl {

    public AdjustDecomposeCellLockController() {
    }

    public AdjustDecomposeCellLockController(Object view, Object approveBillInfo) {
    }
}
