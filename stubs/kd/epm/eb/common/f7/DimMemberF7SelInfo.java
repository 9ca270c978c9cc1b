// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.f7;

public class DimMemberF7SelInfo {

    public Object getDimNumber() {
        return null;
    }

    public Long getViewId() {
        return null;
    }

    public String getF7Key() {
        return null;
    }
}
