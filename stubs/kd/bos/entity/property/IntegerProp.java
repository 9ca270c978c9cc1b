// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.property;

import java.math.BigDecimal;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {

    public void setMin(BigDecimal bigDecimal) {
    }

    public void setMax(BigDecimal bigDecimal) {
    }

    public void setDataScope(String string) {
    }

    public BigDecimal getMax() {
        return null;
    }

    public BigDecimal getMin() {
        return null;
    }
}
