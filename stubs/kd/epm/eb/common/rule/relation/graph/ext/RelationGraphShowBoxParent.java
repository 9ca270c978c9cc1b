// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.relation.graph.ext;

import java.util.List;

public class RelationGraphShowBoxParent {

    public RelationGraphShowBoxParent() {
    }

    public RelationGraphShowBoxParent setRelationGraphShowBoxPojoList(List relationGraphShowBoxPojoList) {
        return this;
    }

    public RelationGraphShowBoxParent setEnableMourceBoxBoolean(Object trueValue) {
        return this;
    }

    public Boolean getEnableMourceBoxBoolean() {
        return null;
    }

    public List<RelationGraphShowBoxPojo> getRelationGraphShowBoxPojoList() {
        return null;
    }
}
