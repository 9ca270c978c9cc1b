// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applyTemplate.entity.subtotal;

import java.util.Set;

public class SubTotalConfig {

    public SubTotalConfig() {
    }

    public String getDimNumber() {
        return null;
    }

    public Set<Long> getMemberIds() {
        return null;
    }

    public void setMemberIds(Set memberIds) {
    }

    public void setDimNumber(String dimnumber) {
    }

    public void setDimId(Object id) {
    }
}
