// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.property;

import java.math.BigDecimal;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {

    public void setMin(BigDecimal min) {
    }

    public void setMax(BigDecimal max) {
    }

    public void setDataScope(String dataScope) {
    }

    public BigDecimal getMax() {
        return null;
    }

    public BigDecimal getMin() {
        return null;
    }
}
