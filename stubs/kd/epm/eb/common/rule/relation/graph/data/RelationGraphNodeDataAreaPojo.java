// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.relation.graph.data;

import java.util.List;
import kd.epm.eb.common.pojo.StylePojo;

public class RelationGraphNodeDataAreaPojo {

    private List relationGraphNodeDataRowPojoList;
    private StylePojo stylePojo;

    public RelationGraphNodeDataAreaPojo() {
    }

    public RelationGraphNodeDataAreaPojo setRelationGraphNodeDataRowPojoList(List relationGraphNodeDataRowPojoList) {
        this.relationGraphNodeDataRowPojoList = relationGraphNodeDataRowPojoList;
        return this;
    }

    public RelationGraphNodeDataAreaPojo setStylePojo(StylePojo areaStylePojo) {
        this.stylePojo = areaStylePojo;
        return this;
    }
    public List getRelationGraphNodeDataRowPojoList() {
        return relationGraphNodeDataRowPojoList;
    }

    public StylePojo getStylePojo() {
        return stylePojo;
    }

}
