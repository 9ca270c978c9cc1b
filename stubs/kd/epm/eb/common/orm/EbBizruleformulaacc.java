// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.orm;

public class EbBizruleformulaacc {

    public Object getRuleidLong() {
        return null;
    }

    public Object getPkidLong() {
        return null;
    }

    public Object getMemberidLong() {
        return null;
    }

    public Object getDimenstionjsonfixString() {
        return null;
    }
}
