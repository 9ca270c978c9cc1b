// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.orm;

public class EbRulefunction {

    public Object getRuleidLong() {
        return null;
    }

    public Object getFunctionkeyString() {
        return null;
    }

    public Object getFunctioninfostrString() {
        return null;
    }

    public Object getFunctiontypeString() {
        return null;
    }

    public Object getFunctionshowstrString() {
        return null;
    }
}
