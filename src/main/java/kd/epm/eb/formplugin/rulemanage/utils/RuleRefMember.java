package kd.epm.eb.formplugin.rulemanage.utils;

import java.util.Map;
import java.util.Set;

public class RuleRefMember {

    public Map<String, RuleRefMember.RuleViewRefMember> getRefMemberMap() {
        return null;
    }

    public Long getRuleId() {
        return null;
    }

    public static class RuleViewRefMember {

        public Long getViewId() {
            return null;
        }

        public Set<String> getMembers() {
            return null;
        }
    }
}
