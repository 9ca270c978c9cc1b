// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo.serch;

public enum SearchType {
    NEXT, PRE, ENT;

    public Object getEmptyTip() {
        return null;
    }

    public Object getErrorTip() {
        return null;
    }
}
