// Stand-in, not the real class: only what this project calls; parse splits the formula at its first '=' into an
// assignment (BinaryExpr) of two terms (NumberExpr for a number, WordExpr otherwise); no operators are read.
package kd.epm.eb.olap.impl.execute.impl.expr.parse;

import kd.epm.eb.olap.impl.execute.face.IExpress;

public class Parse2RPN {

    private String formula;
    private IExpress expr;

    public Parse2RPN() {
    }

    public Parse2RPN(Object formulaStr) {
        formula = formulaStr == null ? null : formulaStr.toString();
    }

    public void parse() {
        int eq = formula == null ? -1 : formula.indexOf('=');
        expr = eq < 0 ? term(formula) : new kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr(term(formula.substring(0, eq)), term(formula.substring(eq + 1)));
    }

    private static IExpress term(String text) {
        String t = text == null ? "" : text.trim();
        return t.matches("-?\\d+(\\.\\d+)?") ? new kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr(t) : new kd.epm.eb.olap.impl.execute.impl.expr.expr.WordExpr(t);
    }

    public IExpress getExpr() {
        return expr;
    }
}
