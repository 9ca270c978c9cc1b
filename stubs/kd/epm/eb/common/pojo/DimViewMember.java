// Stand-in, not the real class: only what this project calls, a plain data holder (id, name, number, view id and number).
package kd.epm.eb.common.pojo;

public class DimViewMember {

    private String number;
    private Object id;
    private Object name;
    private Long viewId;
    private Object viewNumber;

    public DimViewMember() {
    }

    public DimViewMember(long id, Object name, String number, long viewId, Object viewNumber) {
        this(id, name, number, Long.valueOf(viewId), viewNumber);
    }

    public DimViewMember(long id, Object name, String membNum, Long viewId, String viewNumber) {
        this(id, name, membNum, viewId, (Object) viewNumber);
    }

    private DimViewMember(long id, Object name, String number, Long viewId, Object viewNumber) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.viewId = viewId;
        this.viewNumber = viewNumber;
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
