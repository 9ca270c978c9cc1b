// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.relation.pojo;

import java.util.List;
import kd.epm.eb.common.rule.relation.graph.RelationGraphNodePojo;

public class RelationGraphNodePojoTree {

    private String currentString;
    private Integer orderInteger;
    private Integer totalOrderInteger;
    private Integer deepInteger;
    private RelationGraphNodePojoTree beforeRelationGraphNodePojoTree;
    private List<RelationGraphNodePojoTree> laterRelationGraphNodePojoTreeList;
    private RelationGraphNodePojo currentRelationGraphNodePojo;
    private AxisPojo axisPojo;

    public RelationGraphNodePojoTree() {
    }

    public String getCurrentString() {
        return currentString;
    }

    public RelationGraphNodePojoTree setOrderInteger(Integer value) {
        this.orderInteger = value;
        return this;
    }

    public RelationGraphNodePojoTree setTotalOrderInteger(Integer value) {
        this.totalOrderInteger = value;
        return this;
    }

    public RelationGraphNodePojoTree setCurrentString(String currentString) {
        this.currentString = currentString;
        return this;
    }

    public RelationGraphNodePojoTree setDeepInteger(Integer deepInteger) {
        this.deepInteger = deepInteger;
        return this;
    }

    public Integer getDeepInteger() {
        return deepInteger;
    }

    public RelationGraphNodePojoTree setBeforeRelationGraphNodePojoTree(RelationGraphNodePojoTree relationGraphNodePojoTree) {
        this.beforeRelationGraphNodePojoTree = relationGraphNodePojoTree;
        return this;
    }

    public RelationGraphNodePojoTree setLaterRelationGraphNodePojoTreeList(List<RelationGraphNodePojoTree> laterRelationGraphNodePojoTreeList) {
        this.laterRelationGraphNodePojoTreeList = (List<RelationGraphNodePojoTree>) (Object) laterRelationGraphNodePojoTreeList;
        return this;
    }

    public List<RelationGraphNodePojoTree> getLaterRelationGraphNodePojoTreeList() {
        return laterRelationGraphNodePojoTreeList;
    }

    public int getTotalOrderInteger() {
        return totalOrderInteger == null ? 0 : totalOrderInteger;
    }

    public RelationGraphNodePojoTree getBeforeRelationGraphNodePojoTree() {
        return beforeRelationGraphNodePojoTree;
    }

    public RelationGraphNodePojoTree setCurrentRelationGraphNodePojo(RelationGraphNodePojo relationGraphNodePojo) {
        this.currentRelationGraphNodePojo = relationGraphNodePojo;
        return this;
    }

    public RelationGraphNodePojoTree setAxisPojo(AxisPojo axisPojo) {
        this.axisPojo = axisPojo;
        return this;
    }

    public RelationGraphNodePojo getCurrentRelationGraphNodePojo() {
        return currentRelationGraphNodePojo;
    }

    public Integer getOrderInteger() {
        return orderInteger;
    }

    public AxisPojo getAxisPojo() {
        return axisPojo;
    }
}
