// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.relation.graph.ext;

import java.util.List;

public class RelationGraphShowBoxParent {

    private List<RelationGraphShowBoxPojo> relationGraphShowBoxPojoList;
    private Boolean enableMourceBoxBoolean;

    public RelationGraphShowBoxParent() {
    }

    public RelationGraphShowBoxParent setRelationGraphShowBoxPojoList(List<RelationGraphShowBoxPojo> relationGraphShowBoxPojoList) {
        this.relationGraphShowBoxPojoList = (List<RelationGraphShowBoxPojo>) (Object) relationGraphShowBoxPojoList;
        return this;
    }

    public RelationGraphShowBoxParent setEnableMourceBoxBoolean(Boolean trueValue) {
        this.enableMourceBoxBoolean = trueValue;
        return this;
    }

    public Boolean getEnableMourceBoxBoolean() {
        return enableMourceBoxBoolean;
    }

    public List<RelationGraphShowBoxPojo> getRelationGraphShowBoxPojoList() {
        return relationGraphShowBoxPojoList;
    }
}
