// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.perioddistribution.domain;

import java.math.BigDecimal;

public class PeriodDisPeriodInfo {

    public Integer getSuff() {
        return null;
    }

    public BigDecimal getRate() {
        return null;
    }

    public void setRate(Object divide) {
    }

    public String getNumber() {
        return null;
    }
}
