// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.relation.graph.data;

import java.util.List;

public class RelationGraphNodeDataRowPojo {

    private List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList;
    private Object stylePojo;

    public RelationGraphNodeDataRowPojo() {
    }

    public RelationGraphNodeDataRowPojo setRelationGraphNodeDataCellPojoList(List<RelationGraphNodeDataCellPojo> relationGraphNodeDataCellPojoList) {
        this.relationGraphNodeDataCellPojoList = (List<RelationGraphNodeDataCellPojo>) (Object) relationGraphNodeDataCellPojoList;
        return this;
    }

    public RelationGraphNodeDataRowPojo setStylePojo(Object rowStylePojo) {
        this.stylePojo = rowStylePojo;
        return this;
    }

    public List<RelationGraphNodeDataCellPojo> getRelationGraphNodeDataCellPojoList() {
        return relationGraphNodeDataCellPojoList;
    }
    public Object getStylePojo() {
        return stylePojo;
    }

}
