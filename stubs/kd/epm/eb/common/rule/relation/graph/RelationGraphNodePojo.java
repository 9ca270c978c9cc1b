// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.relation.graph;

import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataPojo;

public class RelationGraphNodePojo {

    private String idString;
    private RelationGraphNodeDataPojo relationGraphNodeDataPojo;
    private Integer opacityInteger;
    private String textString;
    private Integer xaxisInteger;
    private Integer yaxisInteger;
    private String colorString;

    public RelationGraphNodePojo() {
    }

    public String getIdString() {
        return idString;
    }

    public RelationGraphNodePojo setIdString(String nodeString) {
        this.idString = nodeString;
        return this;
    }

    public RelationGraphNodePojo setRelationGraphNodeDataPojo(RelationGraphNodeDataPojo relationGraphNodeDataPojo) {
        this.relationGraphNodeDataPojo = relationGraphNodeDataPojo;
        return this;
    }

    public RelationGraphNodePojo setOpacityInteger(Integer value) {
        this.opacityInteger = value;
        return this;
    }

    public String getTextString() {
        return textString;
    }

    public RelationGraphNodePojo setTextString(String idString) {
        this.textString = idString;
        return this;
    }

    public Integer getXaxisInteger() {
        return xaxisInteger;
    }

    public Integer getYaxisInteger() {
        return yaxisInteger;
    }

    public RelationGraphNodePojo setYaxisInteger(Integer yaxisInteger) {
        this.yaxisInteger = yaxisInteger;
        return this;
    }

    public RelationGraphNodePojo setXaxisInteger(Integer xaxisInteger) {
        this.xaxisInteger = xaxisInteger;
        return this;
    }

    public RelationGraphNodeDataPojo getRelationGraphNodeDataPojo() {
        return relationGraphNodeDataPojo;
    }

    public RelationGraphNodePojo setColorString(String colorString) {
        this.colorString = colorString;
        return this;
    }
    public Integer getOpacityInteger() {
        return opacityInteger;
    }

    public String getColorString() {
        return colorString;
    }

}
