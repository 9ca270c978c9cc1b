// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;

public class MemPermStyleController {

    public MemPermStyleController() {
    }

    public MemPermStyleController(Object viewArea, Object refreshedRows) {
    }

    public void control(Object spreadStyleControlContext) {
    }

    public void controlFix(FixSpreadStyleControlContext fixSpreadStyleControlContext) {
    }
}
