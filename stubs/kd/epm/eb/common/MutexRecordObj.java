// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common;

public class MutexRecordObj {

    public Long getPkId() {
        return null;
    }

    public Object getCreatorName() {
        return null;
    }

    public Long getCreator() {
        return null;
    }

    public String getIpAddress() {
        return null;
    }
}
