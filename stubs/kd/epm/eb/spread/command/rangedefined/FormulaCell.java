// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.rangedefined;

public class FormulaCell {

    public FormulaCell() {
    }

    public FormulaCell(Object eCell, String formula) {
    }
}
