// Stand-in, not the real class: an expression item of a compute command: the left side (Dim@member,...) and the expression.
package kd.bos.olap.dataSources;

public class FelLambdaExpressionItem {

    private String expressLeft;
    private String expression;

    public FelLambdaExpressionItem() {
    }

    public void setExpressLeft(Object left) {
        expressLeft = left == null ? null : left.toString();
    }

    public void setExpression(Object expr) {
        expression = expr == null ? null : expr.toString();
    }

    public String getExpressLeft() {
        return expressLeft;
    }

    public String getExpression() {
        return expression;
    }
}
