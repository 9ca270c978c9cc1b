// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applytemplatecolumn;

public class FormatColumn {

    public FormatColumn() {
    }

    public Object getTitle() {
        return null;
    }

    public boolean isVisible() {
        return false;
    }

    public boolean isFreeze() {
        return false;
    }

    public Object getKey() {
        return null;
    }

    public void setKey(Object key) {
    }

    public void setTitle(Object title) {
    }

    public void setVisible(Object customVisible) {
    }

    public void setFreeze(Object freeze) {
    }
}
