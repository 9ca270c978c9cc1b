// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.spreadmanager.hander;

public class ESpanInfo {

    public ESpanInfo(int rows, int value) {
    }

    public ESpanInfo(Object row, Object col, int value, int schemeColSize) {
    }

    public ESpanInfo() {
    }

    public void setRowcount(int span) {
    }

    public void setColcount(int span) {
    }
}
