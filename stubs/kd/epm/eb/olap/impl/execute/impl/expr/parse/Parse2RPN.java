// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.impl.execute.impl.expr.parse;

import kd.epm.eb.olap.impl.execute.face.IExpress;

public class Parse2RPN {

    public Parse2RPN() {
    }

    public Parse2RPN(Object formulaStr) {
    }

    public void parse() {
    }

    public IExpress getExpr() {
        return null;
    }
}
