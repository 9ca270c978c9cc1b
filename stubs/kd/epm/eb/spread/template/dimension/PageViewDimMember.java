// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.dimension;

public class PageViewDimMember {

    public PageViewDimMember() {
    }

    public PageViewDimMember(Object number, Object leaf) {
    }

    public void setUse(Object use) {
    }

    public String getNumber() {
        return null;
    }

    public boolean isIsleaf() {
        return false;
    }
}
