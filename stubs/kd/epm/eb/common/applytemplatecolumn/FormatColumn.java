// Stand-in, not the real class: a plain holder of one column's display format (key, title, visible, freeze).
package kd.epm.eb.common.applytemplatecolumn;

public class FormatColumn {

    private String key;

    private String title;

    private boolean visible = true;

    private boolean freeze;

    public FormatColumn() {
    }

    public String getTitle() {
        return title;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isFreeze() {
        return freeze;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVisible(boolean customVisible) {
        this.visible = customVisible;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }
}
