package kd.epm.eb.formplugin.rulemanage.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The members a rule refers to, per dimension number, each with the view they were chosen in.
 */
public class RuleRefMember {

    private final Long ruleId;

    /**
     * One entry per dimension number, so each dimension holds members of a single view. Callers
     * fill this live map directly.
     */
    private final Map<String, RuleRefMember.RuleViewRefMember> refMemberMap = new HashMap<>(16);

    public RuleRefMember(Long ruleId) {
        this.ruleId = ruleId;
    }

    public Map<String, RuleRefMember.RuleViewRefMember> getRefMemberMap() {
        return refMemberMap;
    }

    public Long getRuleId() {
        return ruleId;
    }

    /** The members of one dimension and the view they belong to. */
    public static class RuleViewRefMember {

        private final String dimensionNumber;

        private final Long viewId;

        /**
         * A set, so a member added twice is kept once.
         */
        private final Set<String> members = new HashSet<>(16);

        public RuleViewRefMember(String dimensionNumber, Long viewId) {
            this.dimensionNumber = dimensionNumber;
            this.viewId = viewId;
        }

        public String getDimensionNumber() {
            return dimensionNumber;
        }

        public Long getViewId() {
            return viewId;
        }

        public Set<String> getMembers() {
            return members;
        }
    }
}
