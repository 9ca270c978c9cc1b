// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.ruleFunction;

import java.util.Set;

public class FunctionRefMember {

    public boolean isAllMember() {
        return false;
    }

    public Set<String> getMembers() {
        return null;
    }
}
