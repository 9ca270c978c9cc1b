// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.impl.execute.impl.expr;

public class ParseUtils {

    public static boolean isBalanced(String formulaStr) {
        return false;
    }
}
