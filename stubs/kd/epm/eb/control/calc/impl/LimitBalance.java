// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.calc.impl;

import java.math.BigDecimal;
import kd.epm.eb.control.face.IBudgetBalance;

public class LimitBalance {

    public LimitBalance() {
    }

    public BigDecimal getLimitBalance(IBudgetBalance budgetBalance) {
        return null;
    }

    public BigDecimal calc(IBudgetBalance budgetBalance, Object value) {
        return null;
    }

    public static Object getMinValue(Object budgetBalance, BigDecimal budgetData) {
        return null;
    }
}
