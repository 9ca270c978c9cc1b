// Stand-in, not the real class: only what this project calls; it keeps the F7 field, dimension and view of a member pick.
package kd.epm.eb.common.f7;

public class DimMemberF7SelInfo {

    private String f7Key;

    private Object dimNumber;

    private Long viewId;

    public DimMemberF7SelInfo() {
    }

    public DimMemberF7SelInfo(String f7Key, Object dimNumber, Long viewId) {
        this.f7Key = f7Key;
        this.dimNumber = dimNumber;
        this.viewId = viewId;
    }

    public Object getDimNumber() {
        return dimNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public String getF7Key() {
        return f7Key;
    }
}
