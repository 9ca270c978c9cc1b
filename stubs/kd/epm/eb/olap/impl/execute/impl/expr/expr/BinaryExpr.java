// Stand-in, not the real class: only what this project calls; an assignment read by the Parse2RPN stand-in,
// whose check reports the member keys (MBR:[key]) of its right side.
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.Map;
import java.util.Set;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;

public class BinaryExpr implements IExpress {

    private final IExpress left;
    private final IExpress right;

    public BinaryExpr(IExpress left, IExpress right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public void doCheck(kd.epm.eb.olap.impl.execute.impl.CheckEnvironment checkEnvironment) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("MBR:\\[([^\\]]+)]").matcher(String.valueOf(right));
        while (m.find()) {
            checkEnvironment.getRightMemberKeys().add(m.group(1));
        }
    }

    public IExpress getRight() {
        return right;
    }

    public Map<String, Set<String>> analyzeRange(Map partEntityMap, Evaluator evaluator) {
        return null;
    }
}
