// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

import java.util.Set;

public class BatchModifyPojo {

    public BatchModifyPojo() {
    }

    public Set<Long> getIdLongSet() {
        return null;
    }

    public void setKeyString(String keyString) {
    }

    public void setIdLongSet(Object object) {
    }

    public Object getKeyString() {
        return null;
    }
}
