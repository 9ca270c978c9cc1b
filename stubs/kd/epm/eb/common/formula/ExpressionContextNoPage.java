// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.formula;

import java.math.BigDecimal;

public class ExpressionContextNoPage {

    public ExpressionContextNoPage() {
    }

    public void setUnitData(Object unitData) {
    }

    public void setCurrencyColumnKeys(Object currencyColumnKeys) {
    }

    public BigDecimal getUnitData() {
        return null;
    }

    public void setColumnIndex(Object columnIndex) {
    }

    public void setRowData(Object rowData) {
    }
}
