// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.formula;

import java.util.Map;

public class MapExpressionContext {

    public MapExpressionContext() {
    }

    public void setUnitData(Object unitData) {
    }

    public void setCurrencyColumnKeys(Object currencyColumnKeys) {
    }

    public void setRowDataValueMap(Map value) {
    }

    public java.math.BigDecimal getUnitData() {
        return null;
    }
}
