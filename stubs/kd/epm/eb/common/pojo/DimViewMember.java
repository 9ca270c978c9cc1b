// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class DimViewMember {

    private String number;
    private Object id;
    private Long viewId;

    public DimViewMember() {
    }

    public DimViewMember(long value, Object object, String string, long value2, Object object2) {
    }

    public DimViewMember(long value, Object object, String membNum, Long viewId, String viewNumber) {
    }

    public String getNumber() {
        return number;
    }

    public Object getId() {
        return id;
    }

    public Long getViewId() {
        return viewId;
    }
}
