// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

public class FixPageViewDimNoLeafController implements kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl {

    public FixPageViewDimNoLeafController() {
    }

    public FixPageViewDimNoLeafController(Object view) {
    }
}
