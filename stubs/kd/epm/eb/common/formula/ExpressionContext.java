// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.formula;

import java.math.BigDecimal;
import java.util.Set;

public class ExpressionContext {

    public ExpressionContext() {
    }

    public ExpressionContext(int rowIndex, Object view, Object model) {
    }

    public void setUnitData(BigDecimal unitData) {
    }

    public void setCurrencyColumnKeys(Set currencyKeys) {
    }

    public Set<String> getCurrencyColumnKeys() {
        return null;
    }
}
