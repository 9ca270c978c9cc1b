// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.relation.graph;

import kd.epm.eb.common.pojo.EdgePojo;

public class RelationGraphLinkPojo {

    public RelationGraphLinkPojo() {
    }

    public Object getFromString() {
        return null;
    }

    public Object getToString() {
        return null;
    }

    public EdgePojo setToString(Object nodeString) {
        return null;
    }

    public void setHideBoolean(boolean flag) {
    }

    public void setFromString(Object string) {
    }
}
