// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.edit;

import java.util.List;

public class FuzzyMatchingPojo {

    public FuzzyMatchingPojo() {
    }

    public void setUuidString(Object simpleUuidIdString) {
    }

    public void setShowBoolean(boolean flag) {
    }

    public void setStylePojo(Object stylePojo) {
    }

    public void setFuzzyMatchingMemberPojoList(List fuzzyMatchingMemberPojoList) {
    }
}
