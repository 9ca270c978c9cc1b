// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.ruleFunction;

import java.util.Set;

public class FunctionRefMember {

    private boolean allMember;
    private Set<String> members;

    public boolean isAllMember() {
        return allMember;
    }

    public Set<String> getMembers() {
        return members;
    }
}
