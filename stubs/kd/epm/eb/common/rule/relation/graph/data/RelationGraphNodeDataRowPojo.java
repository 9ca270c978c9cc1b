// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.relation.graph.data;

import java.util.List;

public class RelationGraphNodeDataRowPojo {

    public RelationGraphNodeDataRowPojo() {
    }

    public void setRelationGraphNodeDataCellPojoList(List relationGraphNodeDataCellPojoList) {
    }

    public void setStylePojo(Object rowStylePojo) {
    }

    public List<RelationGraphNodeDataCellPojo> getRelationGraphNodeDataCellPojoList() {
        return null;
    }
}
