// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.entity.memberF7;

public class BaseDataInfo {

    public Object getMemberKey() {
        return null;
    }

    public void setMemberKey(String string) {
    }

    public void setViewId(Object longValue) {
    }

    public Object getDimId() {
        return null;
    }

    public Object getModelId() {
        return null;
    }

    public long getViewId() {
        return 0L;
    }

    public String getDimNumber() {
        return null;
    }

    public Object getBusModelId() {
        return null;
    }
}
