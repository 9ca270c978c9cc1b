// Stand-in, not the real class: only what this project calls, with plain defaults; getVal gives the name.
package kd.epm.eb.common.dataintegration;

public enum ExecuteSchemeNodeType {
    DEFAULT, OTHER, ROOT, BIZMODEL;

    public Object getVal() {
        return name();
    }
}
