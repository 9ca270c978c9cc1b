// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.edit;

import java.util.List;

public class FuzzyMatchingPojo {

    private String uuidString;
    private boolean showBoolean;
    private Object stylePojo;
    private List fuzzyMatchingMemberPojoList;

    public FuzzyMatchingPojo() {
    }

    public FuzzyMatchingPojo setUuidString(String simpleUuidIdString) {
        this.uuidString = simpleUuidIdString;
        return this;
    }

    public FuzzyMatchingPojo setShowBoolean(boolean showBoolean) {
        this.showBoolean = showBoolean;
        return this;
    }

    public FuzzyMatchingPojo setStylePojo(Object stylePojo) {
        this.stylePojo = stylePojo;
        return this;
    }

    public FuzzyMatchingPojo setFuzzyMatchingMemberPojoList(List fuzzyMatchingMemberPojoList) {
        this.fuzzyMatchingMemberPojoList = fuzzyMatchingMemberPojoList;
        return this;
    }
    public String getUuidString() {
        return uuidString;
    }

    public boolean getShowBoolean() {
        return showBoolean;
    }

    public Object getStylePojo() {
        return stylePojo;
    }

    public List getFuzzyMatchingMemberPojoList() {
        return fuzzyMatchingMemberPojoList;
    }

}
