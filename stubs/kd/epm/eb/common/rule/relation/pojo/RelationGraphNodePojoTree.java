// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.relation.pojo;

import java.util.List;
import kd.epm.eb.common.rule.relation.graph.RelationGraphNodePojo;

public class RelationGraphNodePojoTree {

    public RelationGraphNodePojoTree() {
    }

    public String getCurrentString() {
        return null;
    }

    public RelationGraphNodePojoTree setOrderInteger(int value) {
        return this;
    }

    public RelationGraphNodePojoTree setTotalOrderInteger(int value) {
        return this;
    }

    public RelationGraphNodePojoTree setCurrentString(String string) {
        return this;
    }

    public RelationGraphNodePojoTree setDeepInteger(Object object) {
        return this;
    }

    public Integer getDeepInteger() {
        return null;
    }

    public RelationGraphNodePojoTree setBeforeRelationGraphNodePojoTree(RelationGraphNodePojoTree relationGraphNodePojoTree) {
        return this;
    }

    public RelationGraphNodePojoTree setLaterRelationGraphNodePojoTreeList(List laterRelationGraphNodePojoTreeList) {
        return this;
    }

    public List<RelationGraphNodePojoTree> getLaterRelationGraphNodePojoTreeList() {
        return null;
    }

    public int getTotalOrderInteger() {
        return 0;
    }

    public RelationGraphNodePojoTree getBeforeRelationGraphNodePojoTree() {
        return null;
    }

    public RelationGraphNodePojoTree setCurrentRelationGraphNodePojo(RelationGraphNodePojo relationGraphNodePojo) {
        return this;
    }

    public RelationGraphNodePojoTree setAxisPojo(AxisPojo axisPojo) {
        return this;
    }

    public RelationGraphNodePojo getCurrentRelationGraphNodePojo() {
        return null;
    }

    public Integer getOrderInteger() {
        return null;
    }

    public Object getAxisPojo() {
        return null;
    }
}
