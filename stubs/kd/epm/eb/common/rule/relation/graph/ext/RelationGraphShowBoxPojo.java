// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.rule.relation.graph.ext;

import java.util.List;
import kd.epm.eb.common.rule.relation.graph.component.ContextmenuItemComponent;

public class RelationGraphShowBoxPojo {

    private String typeString;
    private List<ContextmenuItemComponent> contextmenuItemComponentList;

    public RelationGraphShowBoxPojo() {
    }

    public RelationGraphShowBoxPojo setTypeString(String object) {
        this.typeString = object;
        return this;
    }

    public RelationGraphShowBoxPojo setContextmenuItemComponentList(List<ContextmenuItemComponent> contextmenuItemComponentList) {
        this.contextmenuItemComponentList = (List<ContextmenuItemComponent>) (Object) contextmenuItemComponentList;
        return this;
    }

    public String getTypeString() {
        return typeString;
    }

    public List<ContextmenuItemComponent> getContextmenuItemComponentList() {
        return contextmenuItemComponentList;
    }
}
