// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.entity.memberF7;

public class BaseDataInfo {

    public String getMemberKey() {
        return null;
    }

    public void setMemberKey(String memberKey) {
    }

    public void setViewId(Object viewId) {
    }

    public long getDimId() {
        return 0L;
    }

    public long getModelId() {
        return 0L;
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
