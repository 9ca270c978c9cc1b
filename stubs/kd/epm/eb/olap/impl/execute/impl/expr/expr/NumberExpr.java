// Stand-in, not the real class: only what this project calls; a term of a formula read by the Parse2RPN stand-in.
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

public class NumberExpr implements kd.epm.eb.olap.impl.execute.face.IExpress {

    private final String text;

    public NumberExpr(String text) {
        this.text = text;
    }

    public String toMdx() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
