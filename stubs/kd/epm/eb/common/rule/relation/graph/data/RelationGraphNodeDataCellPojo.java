// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.relation.graph.data;

import java.util.List;

public class RelationGraphNodeDataCellPojo {

    public RelationGraphNodeDataCellPojo() {
    }

    public String getIdString() {
        return null;
    }

    public RelationGraphNodeDataCellPojo setTypeStringList(Object object) {
        return this;
    }

    public RelationGraphNodeDataCellPojo setMethodPojoList(List methodPojoList) {
        return this;
    }

    public RelationGraphNodeDataCellPojo setIdString(Object idString) {
        return this;
    }

    public RelationGraphNodeDataCellPojo setValueString(Object string) {
        return this;
    }

    public RelationGraphNodeDataCellPojo setStylePojo(Object memberCellStylePojo) {
        return this;
    }

    public String getValueString() {
        return null;
    }
}
