// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

import java.util.Set;

public class BatchModifyPojo {

    public BatchModifyPojo() {
    }

    public Set<Long> getIdLongSet() {
        return null;
    }

    public BatchModifyPojo setKeyString(String keyString) {
        return this;
    }

    public BatchModifyPojo setIdLongSet(Object object) {
        return this;
    }

    public String getKeyString() {
        return null;
    }
}
