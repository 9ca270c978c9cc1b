// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.afix.multisetting;

public class FixTemplateDynTitle {

    public String getTitleRange() {
        return null;
    }

    public String getTitleStartPosition() {

        return null;
    }

    public String getTitleEndPosition() {
        return null;
    }

    public String getTitleDimension() {
        return null;
    }

    public String getTitlePrefix() {
        return null;
    }

    public String getTitleSplitType() {
        return null;
    }

    public int getTitleSplitCount() {
        return 0;
    }

    public String getTitleSuffix() {
        return null;
    }
}
