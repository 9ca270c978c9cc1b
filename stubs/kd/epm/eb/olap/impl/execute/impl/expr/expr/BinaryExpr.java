// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;

public class BinaryExpr {

    public IExpress getRight() {
        return null;
    }

    public Map<String, Set<String>> analyzeRange(Map partEntityMap, Evaluator evaluator) {
        return null;
    }
}
