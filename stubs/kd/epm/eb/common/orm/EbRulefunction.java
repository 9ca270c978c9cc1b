// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.orm;

public class EbRulefunction {

    private Long ruleidLong;
    private String functionkeyString;
    private String functioninfostrString;
    private String functiontypeString;
    private String functionshowstrString;

    public Long getRuleidLong() {
        return ruleidLong;
    }

    public String getFunctionkeyString() {
        return functionkeyString;
    }

    public String getFunctioninfostrString() {
        return functioninfostrString;
    }

    public String getFunctiontypeString() {
        return functiontypeString;
    }

    public String getFunctionshowstrString() {
        return functionshowstrString;
    }
}
