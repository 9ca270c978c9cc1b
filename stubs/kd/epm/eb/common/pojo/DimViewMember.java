// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class DimViewMember {

    public DimViewMember() {
    }

    public DimViewMember(long value, Object object, String string, long value2, Object object2) {
    }

    public DimViewMember(long value, Object object, String membNum, Long viewId, String viewNumber) {
    }

    public Object getNumber() {
        return null;
    }

    public Object getId() {
        return null;
    }

    public Object getViewId() {
        return null;
    }
}
