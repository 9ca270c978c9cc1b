// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.relation.graph;

public class RelationGraphLinkPojo {

    private String fromString;
    private String toString;
    private boolean hideBoolean;

    public RelationGraphLinkPojo() {
    }

    public String getFromString() {
        return fromString;
    }

    public String getToString() {
        return toString;
    }

    public RelationGraphLinkPojo setToString(String nodeString) {
        this.toString = nodeString;
        return this;
    }

    public RelationGraphLinkPojo setHideBoolean(boolean hideBoolean) {
        this.hideBoolean = hideBoolean;
        return this;
    }

    public RelationGraphLinkPojo setFromString(String fromString) {
        this.fromString = fromString;
        return this;
    }
    public boolean getHideBoolean() {
        return hideBoolean;
    }

}
