// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.relation.pojo;

import java.util.List;
import kd.epm.eb.common.rule.relation.graph.RelationGraphNodePojo;

public class RelationGraphNodePojoTree {

    public RelationGraphNodePojoTree() {
    }

    public Object getCurrentString() {
        return null;
    }

    public void setOrderInteger(int value) {
    }

    public void setTotalOrderInteger(int value) {
    }

    public void setCurrentString(String string) {
    }

    public void setDeepInteger(Object object) {
    }

    public Object getDeepInteger() {
        return null;
    }

    public void setBeforeRelationGraphNodePojoTree(RelationGraphNodePojoTree relationGraphNodePojoTree) {
    }

    public void setLaterRelationGraphNodePojoTreeList(List laterRelationGraphNodePojoTreeList) {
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

    public void setCurrentRelationGraphNodePojo(RelationGraphNodePojo relationGraphNodePojo) {
    }

    public void setAxisPojo(AxisPojo axisPojo) {
    }

    public RelationGraphNodePojo getCurrentRelationGraphNodePojo() {
        return null;
    }

    public Object getOrderInteger() {
        return null;
    }

    public Object getAxisPojo() {
        return null;
    }
}
