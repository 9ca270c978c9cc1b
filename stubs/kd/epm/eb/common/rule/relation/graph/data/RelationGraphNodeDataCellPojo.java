// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.relation.graph.data;

import java.util.List;

public class RelationGraphNodeDataCellPojo {

    public RelationGraphNodeDataCellPojo() {
    }

    public String getIdString() {
        return null;
    }

    public void setTypeStringList(Object object) {
    }

    public void setMethodPojoList(List methodPojoList) {
    }

    public void setIdString(Object idString) {
    }

    public void setValueString(Object string) {
    }

    public void setStylePojo(Object memberCellStylePojo) {
    }

    public String getValueString() {
        return null;
    }
}
