// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

public class SplitColmunConfig {

    public SplitColmunConfig() {
    }

    public Object getSplitColumn() {
        return null;
    }

    public Object getSplitSource() {
        return null;
    }

    public Object getSplitScale() {
        return null;
    }

    public void setSplitColumn(String splitcolumn) {
    }

    public void setSplitSource(String splitsource) {
    }

    public void setSplitScale(String splitscale) {
    }
}
