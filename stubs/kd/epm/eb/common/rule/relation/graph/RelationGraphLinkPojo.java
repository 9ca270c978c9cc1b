// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.relation.graph;

import kd.epm.eb.common.pojo.EdgePojo;

public class RelationGraphLinkPojo {

    public RelationGraphLinkPojo() {
    }

    public String getFromString() {
        return null;
    }

    public String getToString() {
        return null;
    }

    public EdgePojo setToString(Object nodeString) {
        return null;
    }

    public RelationGraphLinkPojo setHideBoolean(boolean flag) {
        return this;
    }

    public RelationGraphLinkPojo setFromString(Object string) {
        return this;
    }
}
