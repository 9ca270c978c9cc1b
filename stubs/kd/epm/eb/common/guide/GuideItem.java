// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.guide;

public class GuideItem {

    public GuideItem() {
    }

    public void setKey(Object object) {
    }

    public void setTitle(Object name) {
    }
}
