// Stand-in, not the real class: only what this project calls; it keeps its key and title.
package kd.epm.eb.common.guide;

public class GuideItem implements java.io.Serializable {

    private Object key;
    private Object title;

    public GuideItem() {
    }

    public void setKey(Object key) {
        this.key = key;
    }

    public Object getKey() {
        return key;
    }

    public void setTitle(Object name) {
        this.title = name;
    }
}
