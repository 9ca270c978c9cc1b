// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.guide;

public class GuideItemClickEvent {

    public int getItemIndex() {
        return 0;
    }

    public int getEditIndex() {
        return 0;
    }

    public String getItemKey() {
        return null;
    }
}
