// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.formula;

import kd.epm.eb.common.formula.BudFormulaConfig;

public class AcctFormulaParser {

    public static BudFormulaConfig parser(String formulaStr) {
        return null;
    }
}
