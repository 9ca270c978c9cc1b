// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
    IS_ORGUNIT, IS_ADMINISTRATIVE;

    public String getViewType() {
        return null;
    }

    public Object getName() {
        return null;
    }
}
