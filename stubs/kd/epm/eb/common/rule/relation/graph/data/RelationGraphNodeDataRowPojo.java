// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.relation.graph.data;

import java.util.List;

public class RelationGraphNodeDataRowPojo {

    public RelationGraphNodeDataRowPojo() {
    }

    public RelationGraphNodeDataRowPojo setRelationGraphNodeDataCellPojoList(List relationGraphNodeDataCellPojoList) {
        return this;
    }

    public RelationGraphNodeDataRowPojo setStylePojo(Object rowStylePojo) {
        return this;
    }

    public List<RelationGraphNodeDataCellPojo> getRelationGraphNodeDataCellPojoList() {
        return null;
    }
}
