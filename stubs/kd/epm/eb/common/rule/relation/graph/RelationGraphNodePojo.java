// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.relation.graph;

import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataPojo;

public class RelationGraphNodePojo {

    public RelationGraphNodePojo() {
    }

    public String getIdString() {
        return null;
    }

    public void setIdString(String nodeString) {
    }

    public void setRelationGraphNodeDataPojo(RelationGraphNodeDataPojo relationGraphNodeDataPojo) {
    }

    public void setOpacityInteger(int value) {
    }

    public String getTextString() {
        return null;
    }

    public void setTextString(Object idString) {
    }

    public int getXaxisInteger() {
        return 0;
    }

    public int getYaxisInteger() {
        return 0;
    }

    public void setYaxisInteger(Object object) {
    }

    public void setXaxisInteger(Object object) {
    }

    public RelationGraphNodeDataPojo getRelationGraphNodeDataPojo() {
        return null;
    }

    public void setColorString(String string) {
    }
}
