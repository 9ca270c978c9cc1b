// Stand-in, not the real class: only what this project calls; the index is the enum's name.
package kd.epm.eb.common.analysereport.constants;

public enum FilterEnum {
    unRead, read;

    public String getIndex() {
        return name();
    }
}
