// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

import kd.epm.eb.common.rule.relation.graph.RelationGraphLinkPojo;

public class EdgePojo {

    public EdgePojo() {
    }

    public RelationGraphLinkPojo setFromString(Object parentNumber) {
        return null;
    }

    public String getFromString() {
        return null;
    }

    public String getToString() {
        return null;
    }
}
