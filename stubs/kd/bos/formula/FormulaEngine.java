// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.formula;

public class FormulaEngine {

    public static void parseFormula(String expr) {
    }
}
