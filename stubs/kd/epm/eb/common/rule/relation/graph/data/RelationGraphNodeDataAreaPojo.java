// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.relation.graph.data;

import java.util.List;
import kd.epm.eb.common.pojo.StylePojo;

public class RelationGraphNodeDataAreaPojo {

    public RelationGraphNodeDataAreaPojo() {
    }

    public RelationGraphNodeDataAreaPojo setRelationGraphNodeDataRowPojoList(List relationGraphNodeDataRowPojoList) {
        return this;
    }

    public RelationGraphNodeDataAreaPojo setStylePojo(StylePojo areaStylePojo) {
        return this;
    }
}
