// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.formula;

import java.util.List;
import java.util.Map;
import java.util.Stack;

public class ExpressionParseHelper {

    public static Iexpression parse(String newFormulaStr) {
        return null;
    }

    public static Iexpression parse(String formula, Map refFormulaMap) {
        return null;
    }

    public static List<String> toNBL(String formula, Object object, Stack operators, Stack operand) {
        return null;
    }
}
