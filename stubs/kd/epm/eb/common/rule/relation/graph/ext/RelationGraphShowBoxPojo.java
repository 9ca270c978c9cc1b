// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.relation.graph.ext;

import java.util.List;
import kd.epm.eb.common.rule.relation.graph.component.ContextmenuItemComponent;

public class RelationGraphShowBoxPojo {

    public RelationGraphShowBoxPojo() {
    }

    public RelationGraphShowBoxPojo setTypeString(Object object) {
        return this;
    }

    public RelationGraphShowBoxPojo setContextmenuItemComponentList(List contextmenuItemComponentList) {
        return this;
    }

    public String getTypeString() {
        return null;
    }

    public List<ContextmenuItemComponent> getContextmenuItemComponentList() {
        return null;
    }
}
