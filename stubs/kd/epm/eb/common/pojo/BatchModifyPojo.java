// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

import java.util.Set;

public class BatchModifyPojo {

    private Set<Long> idLongSet;
    private String keyString;

    public BatchModifyPojo() {
    }

    public Set<Long> getIdLongSet() {
        return idLongSet;
    }

    public BatchModifyPojo setKeyString(String keyString) {
        this.keyString = keyString;
        return this;
    }

    public BatchModifyPojo setIdLongSet(Set<Long> object) {
        this.idLongSet = object;
        return this;
    }

    public String getKeyString() {
        return keyString;
    }
}
