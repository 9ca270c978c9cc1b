// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.edit;

public class RuleManagePojo {

    private String showtypeString;

    public RuleManagePojo() {
    }

    public RuleManagePojo setShowtypeString(String object) {
        this.showtypeString = object;
        return this;
    }
    public String getShowtypeString() {
        return showtypeString;
    }

}
