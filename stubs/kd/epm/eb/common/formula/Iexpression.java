// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.formula;

import java.math.BigDecimal;

public class Iexpression {

    public void setContext(ExpressionContext expressionContext) {
    }

    public BigDecimal calculate() {
        return null;
    }

    public void setContext(SheetExpressionContext context) {
    }

    public void setContext(MapExpressionContext context) {
    }

    public void setContext(ExpressionContextNoPage context) {
    }
}
