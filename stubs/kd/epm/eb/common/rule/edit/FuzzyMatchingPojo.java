// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

import java.util.List;

public class FuzzyMatchingPojo {

    public FuzzyMatchingPojo() {
    }

    public FuzzyMatchingPojo setUuidString(Object simpleUuidIdString) {
        return this;
    }

    public FuzzyMatchingPojo setShowBoolean(boolean flag) {
        return this;
    }

    public FuzzyMatchingPojo setStylePojo(Object stylePojo) {
        return this;
    }

    public FuzzyMatchingPojo setFuzzyMatchingMemberPojoList(List fuzzyMatchingMemberPojoList) {
        return this;
    }
}
