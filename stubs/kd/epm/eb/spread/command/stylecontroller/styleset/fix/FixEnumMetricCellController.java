// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.stylecontroller.styleset.fix;

public class FixEnumMetricCellController implements kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl {

    public FixEnumMetricCellController() {
    }
}
