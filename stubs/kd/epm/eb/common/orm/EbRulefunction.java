// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.orm;

public class EbRulefunction {

    public Long getRuleidLong() {
        return null;
    }

    public String getFunctionkeyString() {
        return null;
    }

    public String getFunctioninfostrString() {
        return null;
    }

    public String getFunctiontypeString() {
        return null;
    }

    public String getFunctionshowstrString() {
        return null;
    }
}
